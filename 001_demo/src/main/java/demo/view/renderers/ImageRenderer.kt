/*
 * Draws the context's image or render target inside an isolated drawer state, so paint, transform
 * and tint changes don't carry over to later objects. The layer's paint is applied first. The
 * object transform is then multiplied into the model matrix, Y is flipped and the tint is set. The
 * same four crop values pick the source region and shrink the destination rectangle, which the
 * anchor then shifts.
 */
package demo.view.renderers

import demo.view.LayerRenderer
import demo.view.ObjectRenderer
import demo.view.ObjectView
import org.pelvilin.draw.isolated
import org.pelvilin.draw.tint
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector2
import org.pelvilin.shape.Rectangle

class ImageRenderer: ObjectRenderer() {
    override fun draw(objectContext: LayerRenderer.ObjectContext) {
        val obj = objectContext.obj
        val ov = objectContext.objectView as ObjectView
        val layerView = objectContext.layerView
        val ot = objectContext.objectTime
        // Throws NullPointerException when the object has no time or no assets, so drawing
        // requires both.
        obj.time!!
        obj.assets!!
        val imageAsset = objectContext.imageOrTarget

        // Nothing is drawn when the context holds no image or target.
        imageAsset?.let { imageOrTarget ->
            drawer.isolated {
                val paint = ov.effectivePaint?.let { layerView.paints[it] }
                if (paint != null) {
                    paint.apply(drawer, targetManager, images, objectContext.functions.paintTime(ot))
                    drawer.shadeStyle = paint.shadeStyle
                }

                var modelTransform =  Matrix44.IDENTITY
                modelTransform *= objectContext.transform
                drawer.model *= modelTransform

                // images are upside down
                drawer.scale(1.0, -1.0,1.0)

                drawer.drawStyle.colorMatrix = tint(objectContext.functions.imageTint(ot))

                val imageSubRect = imageOrTarget.bounds.sub(
                    objectContext.functions.imageLeft(ot),
                    objectContext.functions.imageTop(ot),
                    objectContext.functions.imageRight(ot),
                    objectContext.functions.imageBottom(ot))

                val anchor = objectContext.functions.anchor(ot)
                // Size is imageWidth/imageHeight, falling back to the image's pixel size; the
                // anchor shift uses this full size, not the cropped one, e.g. 200×100 with anchor
                // (0.5, 0.5) moves by (-100, -50), centring the uncropped rectangle on the origin.
                val objectRect = Rectangle(
                    0.0, 0.0,
                    obj.imageWidth ?: imageOrTarget.width.toDouble(),
                    obj.imageHeight ?: imageOrTarget.height.toDouble())
                        .sub(
                            objectContext.functions.imageLeft(ot),
                            objectContext.functions.imageTop(ot),
                            objectContext.functions.imageRight(ot),
                            objectContext.functions.imageBottom(ot))
                        .movedBy(Vector2(
                            -(obj.imageWidth ?: imageOrTarget.width.toDouble()) * anchor.x,
                            -(obj.imageHeight ?: imageOrTarget.height.toDouble()) * anchor.y))

                drawer.image(imageOrTarget, imageSubRect, objectRect)
            }
        }
    }
}
