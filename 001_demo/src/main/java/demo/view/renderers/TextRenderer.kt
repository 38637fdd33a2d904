/*
 * Draws an object's animated text in a layer font, trimmed and aligned. The font and the string
 * are chosen by indices sampled at the object time, and c0/c1 keep a fraction of the characters.
 * Inside an isolated block the drawer is flipped vertically and given the font map, plus an
 * optional paint. A writer box sized by the text-box function then places the text using an
 * alignment offset plus the sampled position. Nothing is drawn when the font lookup yields null.
 */
package demo.view.renderers

import demo.model.Layer
import demo.view.LayerRenderer
import demo.view.ObjectRenderer
import demo.view.ObjectView
import org.pelvilin.draw.isolated
import org.pelvilin.extra.textwriter.drawerWriter
import org.pelvilin.math.transforms.buildTransform
import org.pelvilin.shape.Rectangle

class TextRenderer: ObjectRenderer() {
    override fun draw(objectContext: LayerRenderer.ObjectContext) {
        val layer = objectContext.layerView.layer
        val obj = objectContext.obj
        val ov = objectContext.objectView as ObjectView
        val layerView = objectContext.layerView
        val ot = objectContext.objectTime


        // A missing font list or an out-of-range index gives a null key here. If the lookup
        // returns null, the block below is skipped.
        val fontAsset = layer.fonts[obj.fonts?.getOrNull(objectContext.functions.fontIndex(ot))]

        val text = obj.texts?.getOrNull(ov.animation.textIndexSampler(ot).toInt()) ?: "ERROR no text"

        val textBox = ov.objectFunctions.textBox(ot)

        val c0 = ov.objectFunctions.c0(ot)
        val c1 = ov.objectFunctions.c1(ot)

        // The fractions are truncated to character indices; for example, with 10 characters, c0 =
        // 0.25 and c1 = 0.75 give indices 2 and 7, which keeps five characters.
        val startIndex = (c0 * text.length).toInt()
        val endIndex = (c1 * text.length).toInt()

        val effectiveText = text.substring(startIndex, endIndex)

        fontAsset?.let {
            drawer.isolated {
                drawer.fill = objectContext.functions.fill(ot)
                // The vertical flip is undone here so that glyphs render upright.
                drawer.model *= buildTransform {
                    scale(1.0, -1.0)
                }

                drawer.fontMap = layerView.fonts[it].fontMap

                // A paint is applied only when effectivePaint is set and the layer view resolves
                // it. Its shade style then replaces the drawer's.
                ov.effectivePaint?.let {
                    layerView.paints[it]
                }?.let {
                    it.apply(drawer, targetManager, images, objectContext.functions.paintTime(ot))
                    drawer.shadeStyle = it.shadeStyle
                }

                // Text containing a newline is always left-aligned, whatever textAlign says.
                // Single-line text defaults to CENTER.
                val effectiveTextAlign = if (text.contains("\n")) {
                    Layer.Object.TextAlign.LEFT
                } else {
                    obj.textAlign ?: Layer.Object.TextAlign.CENTER
                }

                drawerWriter {
                    setBox(Rectangle(0.0, 0.0, textBox.x, textBox.y))
                    when (effectiveTextAlign) {
                        // Centering shifts left by half the width of the trimmed text; for
                        // example, a width of 200 at position x 50 starts at -50. All three cases
                        // drop the text by half the font height.
                        Layer.Object.TextAlign.CENTER -> {
                            translate(
                                -textWidth(effectiveText) / 2.0 + ov.animation.positionSampler(ot).x,
                                drawer.fontMap!!.height / 2.0 + ov.animation.positionSampler(ot).y
                            )
                        }
                        Layer.Object.TextAlign.LEFT -> {
                            translate(
                                0.0 + ov.animation.positionSampler(ot).x,
                                drawer.fontMap!!.height / 2.0 + ov.animation.positionSampler(ot).y
                            )
                        }
                        // Right alignment shifts left by the full width, so the text ends at the
                        // position x.
                        Layer.Object.TextAlign.RIGHT -> {
                            translate(
                                -textWidth(effectiveText) + ov.animation.positionSampler(ot).x,
                                drawer.fontMap!!.height / 2.0 + ov.animation.positionSampler(ot).y
                            )
                        }
                    }
                    text(effectiveText)
                }

            }
        }
    }
}
