/*
 * Loads an OBJ mesh, named by the object's first asset, through an AssetLoader and outputs its
 * vertex positions as a list of points. The Program and Demo come from Koin injection and must be
 * registered before this view is built, since the loader uses them during construction.
 */
package demo.view.objects

import demo.model.Demo
import demo.model.Layer
import demo.view.AssetLoader
import demo.view.IObjectView
import demo.view.LayerView
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.pelvilin.Program
import org.pelvilin.extra.objloader.loadOBJMeshData
import org.pelvilin.math.Vector3

@ObjectTypeName("vectors-3d-from-obj")
@ObjectInputType(Void::class)
@ObjectOutputType(Vector3::class)
class Vectors3dFromObjObjectView(
    override val obj: Layer.Object,
    override val layerView: LayerView
) : IObjectView(), KoinComponent {

    data class MeshAsset(val points: List<Vector3>)

    private val program: Program by inject()
    private val demo: Demo by inject()

    override val renderable = true

    /**
     * The loader turns the file into mesh data and keeps only the position list; its second
     * argument is ignored.
     */
    private val meshes: AssetLoader<MeshAsset> = AssetLoader(program, demo.assetPath, loader = { file, _ ->
        val meshData = loadOBJMeshData(file)
        MeshAsset(meshData.toMeshData().vertexData.positions)
    })

    override fun builtInFunctions(): Map<String, (Double) -> List<Vector3>> = mapOf(
        "points" to {
            // The time argument is not used, so every call returns the same mesh's points; a null
            // or empty asset list throws.
            meshes[obj.assets?.firstOrNull() ?: error("no asset")].points
        }
    )

    override val outputFunction: String get() = "points"
    override fun close() {}
}
