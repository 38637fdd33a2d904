/*
 * Draws an object's image or render target stretched to fit the drawer bounds, inside an isolated
 * drawer state. If the object view names a layer paint, that paint is applied first.
 */
package demo.view.renderers

import demo.view.LayerRenderer
import demo.view.ObjectRenderer
import demo.view.ObjectView
import io.github.oshai.kotlinlogging.KotlinLogging
import org.pelvilin.draw.RenderTarget
import org.pelvilin.draw.isolated
import org.pelvilin.extra.imageFit.imageFit

private val logger = KotlinLogging.logger { }

class BlitRenderer : ObjectRenderer() {
    override fun draw(objectContext: LayerRenderer.ObjectContext) {
        // Throws IllegalStateException when the object has no asset name, before any drawing state
        // is changed.
        checkNotNull(objectContext.assetName) {
            "blit requires asset"
        }
        val ov = objectContext.objectView as ObjectView
        val ot = objectContext.objectTime
        val layerView = objectContext.layerView

        val cb = objectContext.imageOrTarget ?: error("no image or target")
        logger.debug { "blitting ${objectContext.assetName} - ${objectContext.imageOrTarget}" }
        drawer.isolated {
            val paint = ov.effectivePaint?.let { layerView.paints[it] }
            paint?.let {
                it.apply(
                    drawer,
                    targetManager,
                    images,
                    objectContext.functions.paintTime(ot)
                )
                drawer.shadeStyle = it.shadeStyle
            }
            // Switches to an orthographic projection sized to the active render target, so the fit
            // below uses that target's bounds.
            drawer.ortho(RenderTarget.active)
            drawer.imageFit(cb, drawer.bounds)
        }
    }

}
