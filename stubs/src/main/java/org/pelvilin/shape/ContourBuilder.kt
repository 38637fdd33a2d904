// Stand-in for the framework's contour builder: collects line segments into an open ShapeContour.
package org.pelvilin.shape

import org.pelvilin.math.Vector2

class ContourBuilder {
    private var cursor: Vector2? = null
    private val segments = mutableListOf<Segment2D>()

    /** Starts the contour at the first call, draws a line from the last point after. */
    fun moveOrLineTo(x: Double, y: Double) {
        val p = Vector2(x, y)
        cursor?.let { segments.add(Segment2D(it, p)) }
        cursor = p
    }

    val result get() = ShapeContour(segments.toList(), false)
}

fun contour(f: ContourBuilder.() -> Unit): ShapeContour = ContourBuilder().apply(f).result
