/*
 * Samples points on input meshes, flattening the results of all meshes into one list. The uniform
 * output asks each mesh for pointCount points, using a Random seeded from seed. The positions
 * output instead returns every vertex position of every mesh.
 */
package demo.view.objects

import demo.model.Layer
import demo.view.IObjectView
import demo.view.LayerView
import org.koin.core.component.KoinComponent
import org.pelvilin.extra.mesh.MeshData
import org.pelvilin.extra.mesh.noise.uniform
import org.pelvilin.math.Vector3
import kotlin.math.roundToInt
import kotlin.random.Random

@ObjectTypeName("meshes-point-sampler")
@ObjectInputType(MeshData::class)
@ObjectOutputType(Vector3::class)
class MeshesPointSamplerObjectView(override val obj: Layer.Object, override val layerView: LayerView) : IObjectView(), KoinComponent {
    override val renderable: Boolean = true
    override val outputFunction = "uniform"

    /**
     * A missing input function, or one of another type, yields no meshes, so both outputs are
     * empty.
     */
    private fun input(seconds: Double): List<MeshData> =
        (functions1["input"] as? (Double) -> List<MeshData>)?.invoke(seconds) ?: emptyList()

    /**
     * Defaults to 100 without a sampler. The sampled Double is rounded, so 99.6 gives 100.
     */
    @ObjectFunction("point-count")
    fun pointCount(seconds: Double) = (samplers["point-count"]?.invoke(seconds) ?: 100.0).roundToInt()

    @ObjectFunction("seed")
    fun seed(seconds: Double) = (samplers["seed"]?.invoke(seconds) ?: 0.0).roundToInt()


    override fun builtInFunctions(): Map<String, (Double) -> Any> = mapOf(
            "positions" to { seconds: Double -> input(seconds).flatMap { it.vertexData.positions } },
            "uniform" to { seconds: Double -> input(seconds).flatMap { it.uniform(pointCount(seconds), Random(seed(seconds))) } }
    )

    override fun close() {
    }
}
