/*
 * Draws instanced copies of mesh geometry, with per-instance data taken from vertex buffers
 * returned by the object's "transforms" function. Geometry comes from the object's "geometry"
 * function, or else from an OBJ mesh loaded by asset name through an AssetLoader rooted at the
 * demo's asset path. Drawing happens only when the context has an asset name, inside an isolated
 * drawer state that applies paint, object transform and fill first.
 */
package demo.view.renderers

import demo.model.Demo
import demo.view.AssetLoader
import demo.view.LayerRenderer
import demo.view.ObjectRenderer
import demo.view.ObjectView
import org.koin.core.component.inject
import org.pelvilin.Program
import org.pelvilin.draw.DrawPrimitive
import org.pelvilin.draw.VertexBuffer
import org.pelvilin.draw.isolated
import org.pelvilin.extra.mesh.MeshData
import org.pelvilin.extra.mesh.toVertexBuffer
import org.pelvilin.extra.objloader.loadOBJMeshData
import org.pelvilin.math.Matrix44

class MeshInstanceRenderer : ObjectRenderer() {
    val program: Program by inject()
    val demo: Demo by inject()

    data class MeshAsset(
        val vertexBuffer: VertexBuffer,
        val meshData: MeshData
    )

    /**
     * Built at construction, so the injected program and demo are resolved here and must already
     * be registered with Koin; each OBJ file becomes mesh data plus a vertex buffer made from it.
     */
    private val meshes = AssetLoader<MeshAsset>(
        program, demo.assetPath
    ) { file, _ ->
        val meshData = loadOBJMeshData(file).toMeshData()
        MeshAsset(meshData.toVertexBuffer(), meshData)
    }

    override fun draw(objectContext: LayerRenderer.ObjectContext) {
        val ov = objectContext.objectView as ObjectView
        val ot = objectContext.objectTime
        val layerView = objectContext.layerView

        val transforms = transforms(ov, ot)
        val geometry = geometry(ov, ot, objectContext)
        val asset = objectContext.assetName
        if (asset != null) {
            drawer.isolated {
                val paint = ov.effectivePaint?.let { layerView.paints[it] }
                if (paint != null) {
                    paint.apply(drawer, targetManager, images, objectContext.functions.paintTime(ot))
                    drawer.shadeStyle = paint.shadeStyle
                }

                var modelTransform = Matrix44.IDENTITY
                modelTransform *= objectContext.transform
                drawer.model *= modelTransform

                drawer.fill = objectContext.functions.fill(ot)

                // Instance count is the vertex count of the first transforms buffer, e.g. 64 for a
                // 64-vertex buffer; ov.instanceCount is used only when no transforms are given.
                drawer.vertexBufferInstances(
                    geometry, transforms, DrawPrimitive.TRIANGLES,
                    if (transforms.isNotEmpty()) transforms.first().vertexCount else ov.instanceCount
                )
            }
        }
    }

    private fun transforms(ov: ObjectView, ot: Double): List<VertexBuffer> {
        // A missing function, or a result that isn't a List, yields an empty list.
        return (ov.functions1["transforms"]?.invoke(ot) as? List<VertexBuffer>) ?: listOf()
    }

    private fun geometry(
        ov: ObjectView,
        ot: Double,
        objectContext: LayerRenderer.ObjectContext
    ): List<VertexBuffer> {
        // Without a "geometry" function, the asset's mesh is used, and none without an asset.
        return (ov.functions1["geometry"]?.invoke(ot) as? List<VertexBuffer>)
                ?: listOfNotNull(objectContext.assetName?.let { meshes[it].vertexBuffer })
    }
}
