// Stand-in for the framework's rectangles: small working replacements.
package org.pelvilin.shape

import org.pelvilin.math.Vector2

data class Rectangle(val corner: Vector2, val width: Double, val height: Double) {
    constructor(x: Double, y: Double, width: Double, height: Double) : this(Vector2(x, y), width, height)

    val x get() = corner.x
    val y get() = corner.y
    val dimensions get() = Vector2(width, height)
    val center get() = corner + dimensions / 2.0

    /** The point at ([u], [v]) of the width and height from the corner. */
    fun position(u: Double, v: Double) = Vector2(x + u * width, y + v * height)

    /** The part from (u0, v0) to (u1, v1) in relative coordinates. */
    fun sub(u0: Double, v0: Double, u1: Double, v1: Double): Rectangle {
        val a = position(u0, v0)
        val b = position(u1, v1)
        return Rectangle(a, b.x - a.x, b.y - a.y)
    }

    fun movedBy(offset: Vector2) = copy(corner = corner + offset)

    /** Grows each edge outward by [offset] (shrinks when negative). */
    fun offsetEdges(offset: Double, offsetY: Double = offset) =
        Rectangle(x - offset, y - offsetY, width + 2 * offset, height + 2 * offsetY)

    /** The horizontal line across at height fraction [v]. */
    fun horizontal(v: Double = 0.5) = Segment2D(position(0.0, v), position(1.0, v))

    fun intersects(o: Rectangle) = x < o.x + o.width && o.x < x + width && y < o.y + o.height && o.y < y + height

    val contour: ShapeContour
        get() = ShapeContour.fromPoints(
            listOf(corner, Vector2(x + width, y), Vector2(x + width, y + height), Vector2(x, y + height)), true
        )

    fun contour() = contour
}

data class IntRectangle(val x: Int, val y: Int, val width: Int, val height: Int)
