// Stand-in for the framework's 2D contour: a working chain of Bézier segments (t runs uniformly over the segments).
package org.pelvilin.shape

import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector2
import org.pelvilin.math.YPolarity

/**
 * A chain of segments. The parameter t in 0..1 runs uniformly over the segments: segment i covers
 * [i/n, (i+1)/n]. Polarity follows the winding (signed area > 0 with y up: CCW_POSITIVE_Y).
 */
data class ShapeContour(val segments: List<Segment2D>, val closed: Boolean) {
    val empty get() = segments.isEmpty()

    val polarity: YPolarity
        get() {
            val p = polyline()
            var a = 0.0
            for (i in p.indices) {
                val q = p[i]; val r = p[(i + 1) % p.size]
                a += q.x * r.y - r.x * q.y
            }
            return if (a > 0) YPolarity.CCW_POSITIVE_Y else YPolarity.CW_NEGATIVE_Y
        }

    val bounds: Rectangle get() = segments.map { it.bounds }.let { rs ->
        if (rs.isEmpty()) Rectangle(0.0, 0.0, 0.0, 0.0)
        else rs.flatMap { listOf(it.corner, it.corner + it.dimensions) }.bounds
    }

    val length get() = segments.sumOf { it.length }

    /** Index of the segment holding [t] and the segment's own parameter. */
    fun segment(t: Double): Pair<Int, Double> {
        val n = segments.size
        val s = t.coerceIn(0.0, 1.0) * n
        val i = s.toInt().coerceAtMost(n - 1)
        return i to (s - i)
    }

    fun position(t: Double): Vector2 = segment(t).let { (i, u) -> segments[i].position(u) }
    fun direction(t: Double): Vector2 = segment(t).let { (i, u) -> segments[i].direction(u) }

    /** The outward normal (to the right of travel for CCW_POSITIVE_Y, to the left for CW_NEGATIVE_Y). */
    fun normal(t: Double): Vector2 = direction(t).let { d ->
        if (polarity == YPolarity.CCW_POSITIVE_Y) d.perpendicular(YPolarity.CW_NEGATIVE_Y) else d.perpendicular(YPolarity.CCW_POSITIVE_Y)
    }

    fun transform(m: Matrix44) = if (m == Matrix44.IDENTITY) this else ShapeContour(segments.map { it.transform(m) }, closed)

    /** [n] points at equal arc length; a closed contour does not repeat its start at the end. */
    fun equidistantPositions(n: Int): List<Vector2> =
        equidistant(polyline(), closed, n, { a, b -> a.distanceTo(b) }, { a, b, f -> a * (1 - f) + b * f })

    /** The contour flattened to points (the closing point of a closed contour not repeated). */
    internal fun polyline(): List<Vector2> {
        if (empty) return emptyList()
        val pts = mutableListOf(segments[0].start)
        for (s in segments) {
            val k = if (s.linear) 1 else 32
            for (j in 1..k) pts.add(s.position(j.toDouble() / k))
        }
        if (closed && pts.size > 1 && pts.first().distanceTo(pts.last()) < 1e-9) pts.removeAt(pts.lastIndex)
        return pts
    }

    companion object {
        fun fromSegments(segments: List<Segment2D>, closed: Boolean) = ShapeContour(segments, closed)

        fun fromPoints(points: List<Vector2>, closed: Boolean): ShapeContour {
            val segs = points.zipWithNext { a, b -> Segment2D(a, b) }.toMutableList()
            if (closed && points.size > 1 && points.first() != points.last()) segs.add(Segment2D(points.last(), points.first()))
            return ShapeContour(segs, closed)
        }
    }
}

internal fun <T> equidistant(pts: List<T>, closed: Boolean, n: Int, dist: (T, T) -> Double, lerp: (T, T, Double) -> T): List<T> {
    if (pts.isEmpty() || n <= 0) return emptyList()
    val p = if (closed) pts + pts.first() else pts
    if (p.size < 2) return List(n) { p[0] }
    val cum = DoubleArray(p.size)
    for (i in 1 until p.size) cum[i] = cum[i - 1] + dist(p[i], p[i - 1])
    val total = cum.last()
    val step = if (closed) total / n else if (n > 1) total / (n - 1) else 0.0
    val out = ArrayList<T>(n)
    var j = 0
    for (k in 0 until n) {
        val d = k * step
        while (j < p.size - 2 && cum[j + 1] < d) j++
        val span = cum[j + 1] - cum[j]
        out.add(lerp(p[j], p[j + 1], if (span == 0.0) 0.0 else ((d - cum[j]) / span).coerceIn(0.0, 1.0)))
    }
    return out
}
