// Stand-in for the framework's text outlines: glyph outlines from the font file (java.awt GlyphVector) as shapes, computed for real.
package org.pelvilin.extra.shapes.text

import org.pelvilin.draw.font.Face
import org.pelvilin.math.Vector2
import org.pelvilin.shape.Segment2D
import org.pelvilin.shape.Shape
import org.pelvilin.shape.ShapeContour
import java.awt.font.FontRenderContext
import java.awt.geom.PathIterator

/** One shape per glyph of [text] at [size] pixels, with the baseline starting at [position]. */
fun shapesFromText(face: Face, text: String, size: Double, position: Vector2 = Vector2.ZERO): List<Shape> {
    val font = face.font.deriveFont(size.toFloat())
    val glyphs = font.createGlyphVector(FontRenderContext(null, true, true), text)
    return (0 until glyphs.numGlyphs).map { g ->
        val contours = mutableListOf<ShapeContour>()
        val segments = mutableListOf<Segment2D>()
        var start = Vector2.ZERO
        var cursor = Vector2.ZERO
        fun close() {
            if (segments.isNotEmpty()) {
                if (cursor != start) segments.add(Segment2D(cursor, start))
                contours.add(ShapeContour.fromSegments(segments.toList(), true))
                segments.clear()
            }
            cursor = start
        }
        val c = DoubleArray(6)
        val pathIterator = glyphs.getGlyphOutline(g, position.x.toFloat(), position.y.toFloat()).getPathIterator(null)
        while (!pathIterator.isDone) {
            val type = pathIterator.currentSegment(c)
            val p0 = Vector2(c[0], c[1]); val p1 = Vector2(c[2], c[3]); val p2 = Vector2(c[4], c[5])
            when (type) {
                PathIterator.SEG_MOVETO -> { close(); start = p0; cursor = p0 }
                PathIterator.SEG_LINETO -> { segments.add(Segment2D(cursor, p0)); cursor = p0 }
                PathIterator.SEG_QUADTO -> {
                    segments.add(Segment2D(cursor, cursor + (p0 - cursor) * (2.0 / 3.0), p1 + (p0 - p1) * (2.0 / 3.0), p1)); cursor = p1
                }
                PathIterator.SEG_CUBICTO -> { segments.add(Segment2D(cursor, p0, p1, p2)); cursor = p2 }
                PathIterator.SEG_CLOSE -> close()
            }
            pathIterator.next()
        }
        close()
        Shape(contours)
    }
}
