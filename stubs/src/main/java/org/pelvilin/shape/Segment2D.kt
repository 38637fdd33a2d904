// Stand-in for the framework's 2D segment: a working line / quadratic / cubic Bézier that computes for real.
package org.pelvilin.shape

import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector2
import kotlin.math.sqrt

/** A line (no control points), quadratic (one) or cubic (two) Bézier segment. */
data class Segment2D(val start: Vector2, val control: List<Vector2>, val end: Vector2) {
    constructor(start: Vector2, end: Vector2) : this(start, emptyList(), end)
    constructor(start: Vector2, c0: Vector2, c1: Vector2, end: Vector2) : this(start, listOf(c0, c1), end)

    val linear get() = control.isEmpty()

    /** The same curve as a cubic Bézier. */
    val cubic: Segment2D
        get() = when (control.size) {
            0 -> Segment2D(start, start * (2.0 / 3) + end * (1.0 / 3), start * (1.0 / 3) + end * (2.0 / 3), end)
            1 -> Segment2D(start, start * (1.0 / 3) + control[0] * (2.0 / 3), control[0] * (2.0 / 3) + end * (1.0 / 3), end)
            else -> this
        }

    private val points get() = listOf(start) + control + listOf(end)

    fun position(t: Double): Vector2 = deCasteljau(points, t)

    /** The derivative dP/dt. */
    private fun derivative(t: Double): Vector2 {
        val p = points
        val n = p.size - 1
        return deCasteljau(p.zipWithNext { a, b -> (b - a) * n.toDouble() }, t)
    }

    fun direction(t: Double): Vector2 = derivative(t).let { d ->
        if (d.squaredLength > 1e-18) d.normalized else (end - start).normalized
    }

    /** The two halves at [t]. */
    fun split(t: Double): Array<Segment2D> {
        val p = points
        val left = mutableListOf<Vector2>()
        val right = mutableListOf<Vector2>()
        var level = p
        while (level.isNotEmpty()) {
            left.add(level.first())
            right.add(0, level.last())
            level = level.zipWithNext { a, b -> a * (1 - t) + b * t }
        }
        return arrayOf(fromPoints(left), fromPoints(right))
    }

    /** The part between [t0] and [t1] (reversed when t1 < t0). */
    fun sub(t0: Double, t1: Double): Segment2D {
        if (t1 < t0) return sub(t1, t0).reverse
        val right = if (t0 <= 0.0) this else split(t0)[1]
        val u = if (t0 >= 1.0) 1.0 else (t1 - t0) / (1.0 - t0)
        return if (u >= 1.0) right else right.split(u)[0]
    }

    internal val reverse get() = Segment2D(end, control.reversed(), start)

    val length: Double
        get() {
            if (linear) return (end - start).length
            // 16 intervals of 5-point Gauss-Legendre
            var s = 0.0
            val n = 16
            for (i in 0 until n) for (k in 0 until 5) {
                val t = (i + (GL_X[k] + 1) / 2) / n
                s += GL_W[k] * derivative(t).length / 2 / n
            }
            return s
        }

    val bounds: Rectangle
        get() {
            val ts = mutableListOf(0.0, 1.0)
            if (!linear) {
                val p = points
                val n = p.size - 1
                val d = p.zipWithNext { a, b -> (b - a) * n.toDouble() }
                for (axis in 0..1) {
                    val c = d.map { it[axis] }
                    if (c.size == 1) continue
                    if (c.size == 2) {
                        if (c[0] != c[1]) ts.add(c[0] / (c[0] - c[1]))
                    } else {
                        // derivative of a cubic: quadratic Bézier c0, c1, c2
                        val a = c[0] - 2 * c[1] + c[2]
                        val b = 2 * (c[1] - c[0])
                        val cc = c[0]
                        if (kotlin.math.abs(a) < 1e-12) {
                            if (b != 0.0) ts.add(-cc / b)
                        } else {
                            val disc = b * b - 4 * a * cc
                            if (disc >= 0) {
                                ts.add((-b + sqrt(disc)) / (2 * a)); ts.add((-b - sqrt(disc)) / (2 * a))
                            }
                        }
                    }
                }
            }
            return ts.filter { it in 0.0..1.0 }.map { position(it) }.bounds
        }

    fun transform(m: Matrix44): Segment2D {
        fun tr(v: Vector2) = (m * v.xy01).xy
        return Segment2D(tr(start), control.map { tr(it) }, tr(end))
    }

    /** Scales every point (for blending segments). */
    operator fun times(s: Double) = Segment2D(start * s, control.map { it * s }, end * s)

    /** Adds point by point; segments with different control counts are added as cubics. */
    operator fun plus(o: Segment2D): Segment2D {
        val a = if (control.size == o.control.size) this else cubic
        val b = if (control.size == o.control.size) o else o.cubic
        return Segment2D(a.start + b.start, a.control.zip(b.control) { p, q -> p + q }, a.end + b.end)
    }

    val contour get() = ShapeContour.fromSegments(listOf(this), false)

    companion object {
        private val GL_X = doubleArrayOf(-0.9061798459386640, -0.5384693101056831, 0.0, 0.5384693101056831, 0.9061798459386640)
        private val GL_W = doubleArrayOf(0.2369268850561891, 0.4786286704993665, 0.5688888888888889, 0.4786286704993665, 0.2369268850561891)

        private fun fromPoints(p: List<Vector2>) = Segment2D(p.first(), p.subList(1, p.size - 1).toList(), p.last())

        private fun deCasteljau(p: List<Vector2>, t: Double): Vector2 {
            var level = p
            while (level.size > 1) level = level.zipWithNext { a, b -> a * (1 - t) + b * t }
            return level[0]
        }
    }
}

/** The bounding rectangle of these points. */
internal val List<Vector2>.bounds: Rectangle
    get() {
        if (isEmpty()) return Rectangle(0.0, 0.0, 0.0, 0.0)
        val x0 = minOf { it.x }; val x1 = maxOf { it.x }
        val y0 = minOf { it.y }; val y1 = maxOf { it.y }
        return Rectangle(x0, y0, x1 - x0, y1 - y0)
    }
