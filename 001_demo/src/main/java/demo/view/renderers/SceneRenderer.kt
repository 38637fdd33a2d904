/*
 * Draws the glTF scenes returned by an object's "input" function at the object's time. All scenes
 * share the one renderer from SceneRendererService, and each scene is updated and then drawn in
 * its own isolated drawer state.
 */
package demo.view.renderers

import demo.model.Demo
import demo.view.LayerRenderer
import demo.view.ObjectRenderer
import demo.view.ObjectView
import demo.view.objects.GltfScene
import org.koin.core.component.inject
import org.pelvilin.Program
import org.pelvilin.draw.isolated

class SceneRenderer : ObjectRenderer() {
    val program: Program by inject()
    val demo: Demo by inject()
    val sceneRendererService: SceneRendererService by inject()

    override fun draw(objectContext: LayerRenderer.ObjectContext) {
        val ov = objectContext.objectView as ObjectView
        val ot = objectContext.objectTime
        val layerView = objectContext.layerView

        val renderer = sceneRendererService.renderer

        drawInput(ov, ot).forEach { gs ->
            gs.scenes.forEach { scene ->
                drawer.isolated {
                    scene.update()
                    renderer.draw(drawer, scene)
                }
            }
        }

    }

    /**
     * If the "input" entry is missing or is not a function, this returns an empty list and nothing
     * is drawn.
     */
    private fun drawInput(ov: ObjectView, x: Double) =
        (ov.functions1["input"] as? ((x: Double) -> List<GltfScene>))?.invoke(x) ?: listOf()
}
