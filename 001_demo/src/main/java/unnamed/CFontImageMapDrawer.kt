package unnamed

import org.pelvilin.draw.DrawContext
import org.pelvilin.draw.DrawStyle
import org.pelvilin.draw.FontImageMapDrawer
import org.pelvilin.extra.shapes.rectify.RectifiedContour

/**
 * Draws text along a rectified contour with the font map of the draw style, one glyph at a time:
 * each glyph stands at its place on the contour, turned to the contour's direction there.
 */
class CFontImageMapDrawer {
    private val glyphDrawer = FontImageMapDrawer()

    /**
     * [cursorT] holds the contour parameter after the last glyph, where following text starts.
     */
    class TextOnPath(val cursorT: DoubleArray)

    /**
     * Starts at parameter [t]. Since the contour is rectified, t is proportional to arc length, so
     * each glyph moves the cursor by its advance divided by the contour length. Glyphs that fall
     * outside [0, 1] are not drawn, but still advance the cursor.
     */
    fun drawTextOnPath(path: RectifiedContour, context: DrawContext, drawStyle: DrawStyle, text: String, t: Double): TextOnPath {
        val fontMap = drawStyle.fontMap ?: return TextOnPath(doubleArrayOf(t))
        val length = path.contour.length
        var cursor = t
        for (character in text) {
            if (cursor in 0.0..1.0) {
                val glyphContext = context.copy(model = context.model * path.pose(cursor))
                glyphDrawer.drawText(glyphContext, drawStyle, character.toString(), 0.0, 0.0)
            }
            cursor += fontMap.characterWidth(character) / length
        }
        return TextOnPath(doubleArrayOf(cursor))
    }
}
