/*
 * Reorders the upstream point list along a Morton curve, with a scale read from the "morton-scale"
 * sampler. Five built-in functions pass an explicit axis permutation, while "mortonOrder" omits it
 * and uses mortonOrder's own default. Input and scale are both sampled at the same time c, and
 * "mortonOrder" is the default output.
 */
package demo.view.objects

import demo.model.Layer
import demo.view.IObjectView
import demo.view.LayerView
import org.pelvilin.extra.shapes.ordering.Axis3DPermutation
import org.pelvilin.extra.shapes.ordering.mortonOrder
import org.pelvilin.math.Vector3

@ObjectTypeName("vectors-3d-morton-order")
@ObjectInputType(Vector3::class)
@ObjectOutputType(Vector3::class)
class Vectors3dMortonOrderObjectView(
    override val obj: Layer.Object,
    override val layerView: LayerView
) : IObjectView() {
    override val renderable: Boolean = true

    @ObjectFunction("input")
    fun input(c: Double) : List<Vector3> {
        // A missing or non-function "input" entry gives an empty list instead of failing.
        return (functions1["input"] as? (Double) -> List<Vector3>)?.invoke(c) ?: emptyList()
    }

    @ObjectFunction("morton-scale")
    fun mortonScale(c: Double) : Double {
        // Falls back to 1.0 when no "morton-scale" sampler is bound.
        return samplers["morton-scale"]?.invoke(c) ?: 1.0
    }

    override fun builtInFunctions(): Map<String, (Double) -> List<Vector3>> = mapOf(
        "mortonOrder" to {
            // No permutation argument is passed here, unlike the other five keys.
            input(it).mortonOrder(mortonScale(it))
        },
        "mortonOrderXZY" to {
            input(it).mortonOrder(mortonScale(it), Axis3DPermutation.XZY)
        },
        "mortonOrderYXZ" to {
            input(it).mortonOrder(mortonScale(it), Axis3DPermutation.YXZ)
        },
        "mortonOrderYZX" to {
            input(it).mortonOrder(mortonScale(it), Axis3DPermutation.YZX)
        },
        "mortonOrderZXY" to {
            input(it).mortonOrder(mortonScale(it), Axis3DPermutation.ZXY)
        },
        "mortonOrderZYX" to {
            input(it).mortonOrder(mortonScale(it), Axis3DPermutation.ZYX)
        }
    )

    override val outputFunction: String = "mortonOrder"

    override fun close() {
    }
}
