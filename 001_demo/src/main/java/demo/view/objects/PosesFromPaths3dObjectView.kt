/*
 * Takes the 3D paths from its "input" function and rectifies each one so its parameter follows arc
 * length. Each rectified path is wrapped as a PosePath3D and offered as "poses".
 */
package demo.view.objects

import demo.model.Layer
import demo.view.IObjectView
import demo.view.LayerView
import lib.ParametricPoseProvider
import lib.PosePath3D
import org.pelvilin.extra.shapes.rectify.rectified
import org.pelvilin.shape.Path3D

/**
 * Turns 3D paths into pose providers along their arc length, e.g. as input for pose-transform.
 */
@ObjectTypeName("poses-from-paths-3d")
@ObjectInputType(Path3D::class)
@ObjectOutputType(ParametricPoseProvider::class)
class PosesFromPaths3dObjectView(override val obj: Layer.Object, override val layerView: LayerView) : IObjectView() {
    override val renderable = false
    override val outputFunction = "poses"

    /**
     * Without an "input" function this gives an empty list; the cast checks only that the value is
     * a function, so wrong element types fail later, inside map.
     */
    @ObjectFunction("input")
    fun input(x: Double): List<Path3D> =
        (functions1["input"] as? (Double) -> List<Path3D>)?.invoke(x) ?: emptyList()

    /**
     * Each call rectifies the input paths again.
     */
    override fun builtInFunctions(): Map<String, (Double) -> List<ParametricPoseProvider>> = mapOf(
        "poses" to { x -> input(x).map { PosePath3D(it.rectified()) } }
    )

    override fun close() {
    }
}
