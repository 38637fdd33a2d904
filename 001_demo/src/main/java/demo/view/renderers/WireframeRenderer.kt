/*
 * Draws an object as 3D line paths: either paths supplied by the object's "input" function, or the
 * wireframe edges of an OBJ mesh asset, each trimmed to a time-dependent window. The draw method
 * resolves the parent transform and applies the paint inside an isolated drawer state. It then
 * draws once per pose returned by "transforms". Errors thrown by these object functions are
 * rethrown as LayerRendererException carrying the object.
 */
package demo.view.renderers

import demo.model.Demo
import demo.view.AssetLoader
import demo.view.LayerRenderer
import demo.view.LayerRendererException
import demo.view.ObjectRenderer
import demo.view.ObjectView
import org.koin.core.component.inject
import org.pelvilin.Program
import org.pelvilin.draw.isolated
import org.pelvilin.extra.mesh.wireframe
import org.pelvilin.extra.objloader.loadOBJMeshData
import org.pelvilin.math.Matrix44
import org.pelvilin.math.mix
import org.pelvilin.shape.Path3D
import java.io.File

class WireframeRenderer : ObjectRenderer() {
    val program: Program by inject()

    val demo: Demo by inject()

    data class MeshAsset(
        val paths: List<Path3D>
    )

    /**
     * The injected program and demo are resolved here, during construction. Each point list
     * produced by wireframe() becomes one Path3D.
     */
    private val meshes = AssetLoader(program, demo.assetPath) { file: File, _: String ->
        val meshData = loadOBJMeshData(file).toMeshData()
        val paths = meshData.wireframe().map {
            Path3D.fromPoints(it, true)
        }
        MeshAsset(paths = paths)
    }

    /**
     * Returns null when no one-argument function is registered under "input", which makes draw
     * fall back to the mesh asset.
     */
    private fun input(objectView: ObjectView, x: Double): List<Path3D>? {
        try {
            val input = objectView.functions1["input"] as? ((Double) -> List<Path3D>?)
            return if (input == null)
                null
            else
                input(x)
        } catch (e: Throwable) {
            throw LayerRendererException(
                "Error while evaluating function 'input'. ${e.message}",
                e,
                obj = objectView.obj
            )
        }
    }

    /**
     * Without a "transforms" function the object is drawn once with the identity pose. An empty
     * list draws nothing at all.
     */
    private fun transforms(objectView: ObjectView, x: Double): List<Matrix44> {
        return try {
            val input = objectView.functions1["transforms"] as? ((Double) -> List<Matrix44>)
            return if (input == null)
                listOf(Matrix44.IDENTITY)
            else
                input(x)
        } catch (e: Throwable) {
            throw LayerRendererException(
                "Error while evaluating function 'transforms'. ${e.message}",
                e,
                obj = objectView.obj
            )
        }
    }

    override fun draw(objectContext: LayerRenderer.ObjectContext) {
        val ov = objectContext.objectView as ObjectView
        val ot = objectContext.objectTime
        val layerView = objectContext.layerView

        // An unknown parent id yields null here, so the object is treated as having no parent and
        // gets the identity transform.
        val parentObj = objectContext.obj.parentId?.let { layerView.objectsById[it] }
        val parentObjView = parentObj?.let { layerView.objectViews[it] }

        val parentTransform = if (parentObj != null) {
            objectContext.objectTransforms[parentObj]
        } else {
            Matrix44.IDENTITY
        }

        val localTransform = ov.transform(ot)

        // Isolating keeps the model matrix, stroke and shade style set below from leaking into
        // later objects.
        drawer.isolated {
            ov.effectivePaint?.let { layerView.paints[it] }?.let { paint ->
                paint.apply(
                    drawer,
                    targetManager,
                    images,
                    objectContext.functions.paintTime(ot)
                )
                drawer.shadeStyle = paint.shadeStyle
            }

            val inputPaths = input(ov, ot)

            for (pose in transforms(ov, ot)) {

                // The local transform applies first, then the pose, then the parent. For example,
                // a local scale followed by a pose translation moves the already scaled shape.
                val modelTransform = parentTransform * (pose * localTransform)
                drawer.model = modelTransform

                drawer.stroke = objectContext.functions.stroke(ot)
                drawer.strokeWeight = objectContext.functions.strokeWeight(ot)

                // Input paths take precedence over any asset and are drawn uncut.
                if (inputPaths != null) {
                    drawer.paths(inputPaths)
                    continue
                }

                if (objectContext.assetName != null) {
                    val mesh = meshes[objectContext.assetName!!]
                    // Paths are spread over 0..1 by index, e.g. 5 paths give p = 0, 0.25, 0.5,
                    // 0.75, 1; a single path gets 0.
                    val pathCount = mesh.paths.size
                    val offsetBlend = objectContext.functions.cutOffsetBlend(ot)
                    // each path gets its own cut window, shifted by its position within the mesh
                    val drawPaths = mesh.paths.mapIndexed { index, path ->
                        val p = if (pathCount > 1) index / (pathCount - 1.0) else 0.0
                        val offset0 = objectContext.functions.cutOffset0(p)
                        val offset1 = objectContext.functions.cutOffset1(p)
                        // A blend of 0 uses offset0 and a blend of 1 uses offset1.
                        val offset = mix(offset0, offset1, offsetBlend)

                        // The cut bounds are evaluated at a shifted time, so paths are trimmed at
                        // staggered moments. For example, an offset of 0.2 at time 1.0 evaluates
                        // c0 and c1 at 1.2.
                        val c0 = objectContext.functions.c0(ot + offset)
                        val c1 = objectContext.functions.c1(ot + offset)

                        path.sub(c0, c1)
                    }
                    drawer.paths(drawPaths)
                    continue
                }

                // Reached only when the object has neither input paths nor an asset name.
                error("Nothing to draw")
            }
        }
    }
}
