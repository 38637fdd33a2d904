/*
 * Turns a list of 3D points from the "input" function into a one-element list of Path3D for a
 * given x. The path is either straight segments or a Hobby curve, and either open or closed.
 * Output uses "linearOpen" unless something else is chosen.
 */
package demo.view.objects

import demo.model.Layer
import demo.view.IObjectView
import demo.view.LayerView
import org.pelvilin.extra.shapes.hobbycurve.hobbyCurve
import org.pelvilin.math.Vector3
import org.pelvilin.shape.Path3D

@ObjectTypeName("vectors-3d-path-finder")
@ObjectInputType(Vector3::class)
@ObjectOutputType(Path3D::class)
class Vectors3dPathFinderObjectView(override val obj: Layer.Object, override val layerView: LayerView) : IObjectView() {

    override val renderable: Boolean = true

    override fun close() {

    }

    @ObjectFunction("input")
    fun input(x: Double): List<Vector3> {
        // If no "input" function is registered, or it has a different type, the safe cast gives
        // null and the result is an empty list.
        return (functions1["input"] as? ((Double) -> List<Vector3>))?.invoke(x) ?: listOf()
    }

    override fun builtInFunctions(): Map<String, (Double) -> List<Path3D>> = mapOf(
        "linearOpen" to { x ->
            val pointsList: List<Vector3> = input(x)
            // The `closed` flag decides whether the last point joins back to the first.
            listOf(Path3D.fromPoints(pointsList, closed = false))
        },
        "linearClosed" to { x ->
            val pointsList: List<Vector3> = input(x)
            listOf(Path3D.fromPoints(pointsList, closed = true))
        },
        "hobbyOpen" to { x ->
            val pointsList: List<Vector3> = input(x)
            // Unlike the linear variants, hobbyCurve fits a smooth curve through the points, which
            // gives the control points between them.
            val controlPoints = hobbyCurve(pointsList, closed = false)
            listOf(controlPoints)
        },
        "hobbyClosed" to { x ->
            val pointsList: List<Vector3> = input(x)
            val controlPoints = hobbyCurve(pointsList, closed = true)
            listOf(controlPoints)
        },
    )

    /**
     * Must match one of the four keys in builtInFunctions.
     */
    override val outputFunction: String = "linearOpen"
}
