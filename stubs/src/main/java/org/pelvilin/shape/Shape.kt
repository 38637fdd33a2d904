// Stand-in for the framework's shape (a list of contours): area, bounds, topology and an ear-clipping triangulation.
package org.pelvilin.shape

import org.pelvilin.math.Vector2
import kotlin.math.abs

enum class ShapeTopology { CLOSED, OPEN, MIXED }

data class Shape(val contours: List<ShapeContour>) {
    val topology: ShapeTopology
        get() = when {
            contours.all { it.closed } -> ShapeTopology.CLOSED
            contours.none { it.closed } -> ShapeTopology.OPEN
            else -> ShapeTopology.MIXED
        }

    val bounds: Rectangle
        get() = contours.filter { !it.empty }.map { it.bounds }
            .flatMap { listOf(it.corner, it.corner + it.dimensions) }.bounds

    /** Enclosed area: the closed contours' signed areas summed (holes wind the other way). */
    val area: Double get() = abs(contours.filter { it.closed }.sumOf { signedArea(it.polyline()) })

    /** Triangles covering each closed contour (ear clipping of the flattened outline). */
    val triangulation: List<Triangle>
        get() = contours.filter { it.closed && !it.empty }.flatMap { earClip(it.polyline()) }
}

internal fun signedArea(p: List<Vector2>): Double {
    var a = 0.0
    for (i in p.indices) {
        val q = p[i]; val r = p[(i + 1) % p.size]
        a += q.x * r.y - r.x * q.y
    }
    return a / 2
}

private fun earClip(points: List<Vector2>): List<Triangle> {
    val p = points.toMutableList()
    if (signedArea(p) < 0) p.reverse()
    val out = mutableListOf<Triangle>()
    fun cross(a: Vector2, b: Vector2, c: Vector2) = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)
    var guard = 0
    while (p.size > 3 && guard < 10000) {
        guard++
        var clipped = false
        for (i in p.indices) {
            val a = p[(i + p.size - 1) % p.size]; val b = p[i]; val c = p[(i + 1) % p.size]
            if (cross(a, b, c) <= 0) continue
            val inside = p.any { q ->
                q !== a && q !== b && q !== c &&
                    cross(a, b, q) >= 0 && cross(b, c, q) >= 0 && cross(c, a, q) >= 0
            }
            if (!inside) {
                out.add(Triangle(a, b, c)); p.removeAt(i); clipped = true; break
            }
        }
        if (!clipped) {
            // degenerate rest: fan it
            for (i in 1 until p.size - 1) out.add(Triangle(p[0], p[i], p[i + 1]))
            return out
        }
    }
    if (p.size == 3) out.add(Triangle(p[0], p[1], p[2]))
    return out
}
