// Stand-in for the framework's random sampling: uniform values and points, and Poisson-disc scattering, computed for real.
package org.pelvilin.extra.noise

import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3
import org.pelvilin.shape.Rectangle
import org.pelvilin.shape.Shape
import java.awt.geom.Path2D
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

fun Double.Companion.uniform(min: Double = -1.0, max: Double = 1.0, random: Random = Random.Default): Double =
    min + random.nextDouble() * (max - min)

fun Vector3.Companion.uniform(min: Double = -1.0, max: Double = 1.0, random: Random = Random.Default): Vector3 =
    Vector3(Double.uniform(min, max, random), Double.uniform(min, max, random), Double.uniform(min, max, random))

fun Rectangle.uniform(count: Int, random: Random = Random.Default): List<Vector2> =
    List(count) { Vector2(x + random.nextDouble() * width, y + random.nextDouble() * height) }

/** [count] points spread uniformly inside the shape (non-zero winding), by rejection in its bounds. */
fun Shape.uniform(count: Int, random: Random = Random.Default): List<Vector2> {
    if (count <= 0 || contours.all { it.segments.isEmpty() }) return emptyList()
    val path = Path2D.Double(Path2D.WIND_NON_ZERO)
    for (c in contours) {
        if (c.segments.isEmpty()) continue
        path.moveTo(c.segments.first().start.x, c.segments.first().start.y)
        for (s in c.segments) {
            when (s.control.size) {
                0 -> path.lineTo(s.end.x, s.end.y)
                1 -> path.quadTo(s.control[0].x, s.control[0].y, s.end.x, s.end.y)
                else -> path.curveTo(s.control[0].x, s.control[0].y, s.control[1].x, s.control[1].y, s.end.x, s.end.y)
            }
        }
        path.closePath()
    }
    val b = path.bounds2D
    val result = mutableListOf<Vector2>()
    while (result.size < count) {
        val x = b.x + random.nextDouble() * b.width
        val y = b.y + random.nextDouble() * b.height
        if (path.contains(x, y)) result.add(Vector2(x, y))
    }
    return result
}

/**
 * Poisson-disc sampling (Bridson): points at least [placementRadius] apart, at least
 * [distanceToEdge] inside the rectangle, and none within [obstacleRadius] of its centre.
 * Points come in the order they are placed.
 */
fun Rectangle.scatter(
    placementRadius: Double,
    distanceToEdge: Double = 0.0,
    obstacleRadius: Double = 0.0,
    random: Random = Random.Default
): List<Vector2> {
    val x0 = x + distanceToEdge
    val y0 = y + distanceToEdge
    val w = width - 2 * distanceToEdge
    val h = height - 2 * distanceToEdge
    if (w <= 0.0 || h <= 0.0) return emptyList()
    val centre = Vector2(x + width / 2.0, y + height / 2.0)
    val cell = placementRadius / sqrt(2.0)
    val cols = ceil(w / cell).toInt().coerceAtLeast(1)
    val rows = ceil(h / cell).toInt().coerceAtLeast(1)
    val grid = arrayOfNulls<Vector2>(cols * rows)
    fun cellOf(p: Vector2) = ((p.x - x0) / cell).toInt().coerceIn(0, cols - 1) to ((p.y - y0) / cell).toInt().coerceIn(0, rows - 1)
    fun fits(p: Vector2): Boolean {
        if (p.x < x0 || p.x > x0 + w || p.y < y0 || p.y > y0 + h) return false
        if (p.distanceTo(centre) < obstacleRadius) return false
        val (cx, cy) = cellOf(p)
        for (j in (cy - 2).coerceAtLeast(0)..(cy + 2).coerceAtMost(rows - 1))
            for (i in (cx - 2).coerceAtLeast(0)..(cx + 2).coerceAtMost(cols - 1))
                if (grid[j * cols + i]?.let { it.distanceTo(p) < placementRadius } == true) return false
        return true
    }
    val result = mutableListOf<Vector2>()
    val active = mutableListOf<Vector2>()
    fun add(p: Vector2) {
        val (cx, cy) = cellOf(p)
        grid[cy * cols + cx] = p
        result.add(p)
        active.add(p)
    }
    for (attempt in 0 until 100) {
        val p = Vector2(x0 + random.nextDouble() * w, y0 + random.nextDouble() * h)
        if (fits(p)) { add(p); break }
    }
    while (active.isNotEmpty()) {
        val i = random.nextInt(active.size)
        val a = active[i]
        var placed = false
        for (k in 0 until 30) {
            val angle = random.nextDouble() * 2 * PI
            val r = placementRadius * (1.0 + random.nextDouble())
            val p = Vector2(a.x + cos(angle) * r, a.y + sin(angle) * r)
            if (fits(p)) { add(p); placed = true; break }
        }
        if (!placed) active.removeAt(i)
    }
    return result
}
