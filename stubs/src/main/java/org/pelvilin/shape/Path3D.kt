// Stand-in for the framework's 3D path: a working chain of 3D segments (t runs uniformly over the segments).
package org.pelvilin.shape

import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector3

data class Path3D(val segments: List<Segment3D>, val closed: Boolean) {
    val length get() = segments.sumOf { it.length }

    fun segment(t: Double): Pair<Int, Double> {
        val n = segments.size
        val s = t.coerceIn(0.0, 1.0) * n
        val i = s.toInt().coerceAtMost(n - 1)
        return i to (s - i)
    }

    fun sub(t0: Double, t1: Double): Path3D {
        if (segments.isEmpty()) return this
        if (t0 > t1) return if (closed) Path3D(sub(t0, 1.0).segments + sub(0.0, t1).segments, false) else sub(t1, t0).reversed
        val (i0, u0) = segment(t0)
        val (i1, u1) = segment(t1)
        val out = mutableListOf<Segment3D>()
        for (i in i0..i1) {
            val a = if (i == i0) u0 else 0.0
            val b = if (i == i1) u1 else 1.0
            if (b > a || i0 == i1) out.add(segments[i].sub(a, b))
        }
        return Path3D(out, false)
    }

    private val reversed get() = Path3D(segments.reversed().map { it.reverse }, closed)

    fun transform(m: Matrix44) = Path3D(segments.map { it.transform(m) }, closed)

    fun map(mapper: (Segment3D) -> Segment3D) = Path3D(segments.map(mapper), closed)

    /** [n] points at equal arc length along the path flattened to within about [distanceTolerance]. */
    fun equidistantPositions(n: Int, distanceTolerance: Double = 0.5): List<Vector3> {
        if (segments.isEmpty()) return emptyList()
        val pts = mutableListOf(segments[0].start)
        for (s in segments) {
            val k = if (s.linear) 1 else (s.length / distanceTolerance.coerceAtLeast(1e-6)).toInt().coerceIn(4, 256)
            for (j in 1..k) pts.add(s.position(j.toDouble() / k))
        }
        if (closed && pts.size > 1 && pts.first().distanceTo(pts.last()) < 1e-9) pts.removeAt(pts.lastIndex)
        return equidistant(pts, closed, n, { a, b -> a.distanceTo(b) }, { a, b, f -> a * (1 - f) + b * f })
    }

    companion object {
        fun fromSegments(segments: List<Segment3D>, closed: Boolean) = Path3D(segments, closed)

        fun fromPoints(points: List<Vector3>, closed: Boolean): Path3D {
            val segs = points.zipWithNext { a, b -> Segment3D(a, b) }.toMutableList()
            if (closed && points.size > 1 && points.first() != points.last()) segs.add(Segment3D(points.last(), points.first()))
            return Path3D(segs, closed)
        }
    }
}
