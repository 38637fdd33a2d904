/*
 * Loads each asset the object names as OBJ mesh data, through an AssetLoader rooted at the demo's
 * assets folder. The resulting list is offered as the function "meshes". The view draws nothing
 * itself.
 */
package demo.view.objects

import demo.model.Demo
import demo.model.Layer
import demo.view.AssetLoader
import demo.view.IObjectView
import demo.view.LayerView
import org.koin.core.component.inject
import org.pelvilin.Program
import org.pelvilin.extra.mesh.MeshData
import org.pelvilin.extra.objloader.loadOBJMeshData

/**
 * Reads every asset as an OBJ mesh, e.g. as input for meshes-point-sampler; hot-reloaded.
 */
@ObjectTypeName("meshes-from-obj")
@ObjectInputType(Void::class)
@ObjectOutputType(MeshData::class)
class MeshesFromObjObjectView(override val obj: Layer.Object, override val layerView: LayerView) : IObjectView() {
    private val program: Program by inject()
    private val demo: Demo by inject()

    override val renderable = false
    override val outputFunction = "meshes"

    /**
     * Each file is read with the OBJ loader and converted to MeshData.
     */
    private val meshes = AssetLoader(program, demo.assetPath) { file, _ -> loadOBJMeshData(file).toMeshData() }

    /**
     * The time argument is ignored; the result keeps asset order, and an object without assets
     * gives an empty list.
     */
    override fun builtInFunctions(): Map<String, (Double) -> List<MeshData>> = mapOf(
        "meshes" to { _ -> (obj.assets ?: emptyList()).map { meshes[it] } }
    )

    override fun close() {
    }
}
