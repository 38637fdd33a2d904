/*
 * Draws an object as a triangle mesh loaded from an OBJ file under the demo's asset path. The
 * asset loader turns each file into mesh data and a vertex buffer built from it. On each draw, the
 * renderer looks the mesh up by the object's asset name and applies the object's paint, if it has
 * one. It then multiplies the drawer's model matrix by the object's transform, sets the fill for
 * the object's time and draws the buffer as triangles. All of this happens inside an isolated
 * drawer block, so these changes stay with this one object.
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

class MeshRenderer : ObjectRenderer() {
    val program: Program by inject()
    val demo: Demo by inject()

    data class MeshAsset(
        val vertexBuffer: VertexBuffer,
        val meshData: MeshData
    )

    /**
     * Each asset keeps both the vertex buffer and the mesh data it was built from; the loader
     * ignores its second argument.
     */
    private val meshes: AssetLoader<MeshAsset> =
        AssetLoader(
            program,
            demo.assetPath,
            loader = { file, _ ->
                val geometry = loadOBJMeshData(file).toMeshData()
                MeshAsset(
                    geometry.toVertexBuffer(),
                    geometry
                )
            },
        )

    override fun draw(objectContext: LayerRenderer.ObjectContext) {
        val ov = objectContext.objectView as ObjectView
        val ot = objectContext.objectTime
        val layerView = objectContext.layerView

        objectContext.apply {
            // An object with no asset name draws nothing.
            assetName?.let {
                val mesh = meshes[assetName!!]

                drawer.isolated {
                    val paint = ov.effectivePaint?.let {
                        layerView.paints[it]
                    }

                    paint?.apply(
                        drawer,
                        targetManager,
                        images,
                        functions.paintTime(ot)
                    )

                    // The paint's shade style is set after the paint is applied, so drawing the
                    // mesh uses it.
                    paint?.let { drawer.shadeStyle = it.shadeStyle }

                    var modelTransform = Matrix44.IDENTITY

                    modelTransform *= objectContext.transform

                    drawer.model *= modelTransform

                    drawer.fill = functions.fill(ot)

                    drawer.vertexBuffer(mesh.vertexBuffer, DrawPrimitive.TRIANGLES)

                }
            }
        }
    }
}
