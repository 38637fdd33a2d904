// Stand-in for the framework's circle and triangle: small working replacements.
package org.pelvilin.shape

import org.pelvilin.math.Vector2

data class Circle(val center: Vector2, val radius: Double) {
    /** Four cubic arcs, starting on the right and running towards +y. */
    val contour: ShapeContour
        get() {
            val k = 0.5522847498307936 * radius
            val pts = listOf(Vector2(radius, 0.0), Vector2(0.0, radius), Vector2(-radius, 0.0), Vector2(0.0, -radius))
            val segs = (0 until 4).map { i ->
                val a = pts[i]; val b = pts[(i + 1) % 4]
                val ta = Vector2(-a.y, a.x).normalized * k
                val tb = Vector2(-b.y, b.x).normalized * k
                Segment2D(center + a, center + a + ta, center + b - tb, center + b)
            }
            return ShapeContour(segs, true)
        }
}

data class Triangle(val x1: Vector2, val x2: Vector2, val x3: Vector2)
