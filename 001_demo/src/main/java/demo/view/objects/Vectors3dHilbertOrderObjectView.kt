/*
 * Reorders the upstream point list along a Hilbert curve, with a scale read from the
 * "hilbert-scale" sampler. The six built-in functions differ only in the axis permutation passed
 * to hilbertOrder. Each call reads both input and scale at the same time c, and "hilbertOrder"
 * (XYZ) is the default output.
 */
package demo.view.objects

import demo.model.Layer
import demo.view.IObjectView
import demo.view.LayerView
import org.pelvilin.extra.shapes.ordering.Axis3DPermutation
import org.pelvilin.extra.shapes.ordering.hilbertOrder
import org.pelvilin.math.Vector3

@ObjectTypeName("vectors-3d-hilbert-order")
@ObjectInputType(Vector3::class)
@ObjectOutputType(Vector3::class)
class Vectors3dHilbertOrderObjectView(
    override val obj: Layer.Object,
    override val layerView: LayerView
) : IObjectView() {
    override val renderable: Boolean = true

    fun input(c: Double) : List<Vector3> {
        // A missing or non-function "input" entry yields an empty list, which is then ordered as
        // an empty result.
        return (functions1["input"] as? (Double) -> List<Vector3>)?.invoke(c) ?: emptyList()
    }

    @ObjectFunction("hilbert-scale")
    fun hilbertScale(c: Double) : Double {
        // Falls back to 1.0 when no "hilbert-scale" sampler is bound.
        return samplers["hilbert-scale"]?.invoke(c) ?: 1.0
    }

    override fun builtInFunctions(): Map<String, (Double) -> List<Vector3>> = mapOf(
        "hilbertOrder" to {
            // The same constant 10 is passed to every variant, so only the permutation changes
            // between them.
            input(it).hilbertOrder(hilbertScale(it), Axis3DPermutation.XYZ, 10)
        },
        "hilbertOrderXZY" to {
            input(it).hilbertOrder(hilbertScale(it), Axis3DPermutation.XZY, 10)
        },
        "hilbertOrderYXZ" to {
            input(it).hilbertOrder(hilbertScale(it), Axis3DPermutation.YXZ, 10)
        },
        "hilbertOrderYZX" to {
            input(it).hilbertOrder(hilbertScale(it), Axis3DPermutation.YZX, 10)
        },
        "hilbertOrderZXY" to {
            input(it).hilbertOrder(hilbertScale(it), Axis3DPermutation.ZXY, 10)
        },
        "hilbertOrderZYX" to {
            input(it).hilbertOrder(hilbertScale(it), Axis3DPermutation.ZYX, 10)
        }
    )

    override val outputFunction: String = "hilbertOrder"

    override fun close() {

    }
}
