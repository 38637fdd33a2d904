// Stand-in for the framework's contour builder: collects segments into a ShapeContour.
package org.pelvilin.shape

import org.pelvilin.math.Vector2

class ContourBuilder {
    var cursor = Vector2.ZERO
    private var anchor = Vector2.ZERO
    private var started = false
    private var closed = false
    private val segments = mutableListOf<Segment2D>()

    fun moveTo(p: Vector2) { cursor = p; anchor = p; started = true }
    fun moveTo(x: Double, y: Double) = moveTo(Vector2(x, y))

    fun lineTo(p: Vector2) { segments.add(Segment2D(cursor, p)); cursor = p }
    fun lineTo(x: Double, y: Double) = lineTo(Vector2(x, y))

    /** moveTo on the first call, lineTo after. */
    fun moveOrLineTo(p: Vector2) = if (!started) moveTo(p) else lineTo(p)
    fun moveOrLineTo(x: Double, y: Double) = moveOrLineTo(Vector2(x, y))

    fun curveTo(c0: Vector2, end: Vector2) { segments.add(Segment2D(cursor, c0, end)); cursor = end }
    fun curveTo(c0: Vector2, c1: Vector2, end: Vector2) { segments.add(Segment2D(cursor, c0, c1, end)); cursor = end }

    fun close() {
        if (cursor.distanceTo(anchor) > 1e-9) segments.add(Segment2D(cursor, anchor))
        cursor = anchor
        closed = true
    }

    val result get() = ShapeContour(segments.toList(), closed)
}

fun contour(f: ContourBuilder.() -> Unit): ShapeContour = ContourBuilder().apply(f).result
