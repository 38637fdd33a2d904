// Stand-in for the framework's image fitting: computes the cover-fit source and target rectangles and hands them to the drawer.
package org.pelvilin.extra.imageFit

import org.pelvilin.draw.ColorBuffer
import org.pelvilin.draw.Drawer
import org.pelvilin.shape.Rectangle
import kotlin.math.max

/**
 * Draws [img] so that it covers [bounds], centred and cropped; returns the source and target
 * rectangles used.
 */
fun Drawer.imageFit(img: ColorBuffer, bounds: Rectangle): Pair<Rectangle, Rectangle> {
    val scale = max(bounds.width / img.width, bounds.height / img.height)
    val sw = bounds.width / scale
    val sh = bounds.height / scale
    val source = Rectangle((img.width - sw) / 2.0, (img.height - sh) / 2.0, sw, sh)
    image(img, source, bounds)
    return source to bounds
}
