// Stand-in for the framework's fcurves: parses the curve text and samples value over time (x = time, y = value) for real.
package org.pelvilin.extra.fcurve

import org.pelvilin.math.Vector2
import org.pelvilin.shape.Rectangle
import org.pelvilin.shape.Segment2D
import org.pelvilin.shape.ShapeContour
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class FCurve(val segments: List<Segment2D>) {

    /** Time and value bounds of all segments (exact for cubic segments). */
    val bounds: Rectangle
        get() {
            if (segments.isEmpty()) return Rectangle(0.0, 0.0, 0.0, 0.0)
            var x0 = Double.POSITIVE_INFINITY; var x1 = Double.NEGATIVE_INFINITY
            var y0 = Double.POSITIVE_INFINITY; var y1 = Double.NEGATIVE_INFINITY
            for (s in segments) {
                val c = s.cubic
                val xs = extremes(c.start.x, c.control[0].x, c.control[1].x, c.end.x)
                val ys = extremes(c.start.y, c.control[0].y, c.control[1].y, c.end.y)
                x0 = min(x0, xs.first); x1 = max(x1, xs.second)
                y0 = min(y0, ys.first); y1 = max(y1, ys.second)
            }
            return Rectangle(x0, y0, x1 - x0, y1 - y0)
        }

    /** The value at time [t]; before the first segment the first value, after the last the last value. */
    fun value(t: Double, cyclic: Boolean = false): Double {
        if (segments.isEmpty()) return 0.0
        val start = segments.first().start.x
        val duration = segments.last().end.x - start
        // Cyclic sampling wraps times past the end only, so the end time itself gives the end value.
        val tt = if (cyclic && duration > 0.0 && t > start + duration) start + (t - start).mod(duration) else t
        if (tt < start) return segments.first().start.y
        val s = segments.lastOrNull { it.start.x <= tt } ?: return segments.first().start.y
        if (tt >= s.end.x) return s.end.y
        // Holds and straight segments are interpolated directly, so a hold gives its exact value.
        if (s.linear) return if (s.start.y == s.end.y) s.start.y else s.start.y + (s.end.y - s.start.y) * (tt - s.start.x) / (s.end.x - s.start.x)
        val c = s.cubic
        val u = solveX(c.start.x, c.control[0].x, c.control[1].x, c.end.x, tt)
        return bezier(c.start.y, c.control[0].y, c.control[1].y, c.end.y, u)
    }

    fun sampler(cyclic: Boolean = false): (Double) -> Double = { t -> value(t, cyclic) }

    /** The curve as open contours, each point mapped to p * scale + offset; a jump starts a new contour. */
    fun contours(scale: Vector2 = Vector2.ONE, offset: Vector2 = Vector2.ZERO): List<ShapeContour> {
        fun map(p: Vector2) = Vector2(p.x * scale.x + offset.x, p.y * scale.y + offset.y)
        val runs = mutableListOf<MutableList<Segment2D>>()
        for (s in segments) {
            val c = s.cubic
            val m = Segment2D(map(c.start), map(c.control[0]), map(c.control[1]), map(c.end))
            val last = runs.lastOrNull()?.last()
            if (last == null || last.end != m.start) runs.add(mutableListOf(m)) else runs.last().add(m)
        }
        return runs.map { ShapeContour.fromSegments(it, false) }
    }
}

private fun bezier(a: Double, b: Double, c: Double, d: Double, u: Double): Double {
    val v = 1.0 - u
    return v * v * v * a + 3.0 * v * v * u * b + 3.0 * v * u * u * c + u * u * u * d
}

/** Finds u in [0, 1] with x(u) = x by bisection (x(u) is assumed to rise with u). */
private fun solveX(a: Double, b: Double, c: Double, d: Double, x: Double): Double {
    var lo = 0.0
    var hi = 1.0
    if (d == a) return 1.0
    val rising = d > a
    repeat(60) {
        val mid = (lo + hi) / 2.0
        if ((bezier(a, b, c, d, mid) < x) == rising) lo = mid else hi = mid
    }
    return (lo + hi) / 2.0
}

/** Min and max of a cubic Bézier coordinate over u in [0, 1]. */
private fun extremes(a: Double, b: Double, c: Double, d: Double): Pair<Double, Double> {
    var lo = min(a, d)
    var hi = max(a, d)
    // derivative / 3 = qa u^2 + qb u + qc
    val qa = -a + 3 * b - 3 * c + d
    val qb = 2 * (a - 2 * b + c)
    val qc = b - a
    val roots = if (abs(qa) < 1e-12) {
        if (abs(qb) < 1e-12) emptyList() else listOf(-qc / qb)
    } else {
        val disc = qb * qb - 4 * qa * qc
        if (disc < 0) emptyList() else listOf((-qb + sqrt(disc)) / (2 * qa), (-qb - sqrt(disc)) / (2 * qa))
    }
    for (u in roots) if (u > 0.0 && u < 1.0) {
        val v = bezier(a, b, c, d, u)
        lo = min(lo, v); hi = max(hi, v)
    }
    return Pair(lo, hi)
}

private val number = Regex("""[-+]?(\d+\.?\d*|\.\d+)([eE][-+]?\d+)?""")

/**
 * Parses the curve text: `M v` (start value), `H t`/`h dt` (hold), `L t v`/`l dt dv`, `C`/`c` (two
 * controls and an end point), `S`/`s`, `Q`/`q`, `T`/`t`, in pairs of time and value; upper case is absolute,
 * lower case relative. Spaces and commas are optional; arguments may repeat a command. A bare number is a
 * constant. Throws on anything else.
 */
fun fcurve(text: String): FCurve {
    val tokens = mutableListOf<Any>()
    var i = 0
    val s = text.trim()
    while (i < s.length) {
        val ch = s[i]
        when {
            ch.isWhitespace() || ch == ',' -> i++
            ch in "MHhLlCcSsQqTt" -> { tokens.add(ch); i++ }
            else -> {
                val m = number.matchAt(s, i) ?: error("unexpected '${ch}' at $i in fcurve '$text'")
                tokens.add(m.value.toDouble())
                i = m.range.last + 1
            }
        }
    }
    if (tokens.size == 1 && tokens[0] is Double) tokens.add(0, 'M')

    val segments = mutableListOf<Segment2D>()
    var p = Vector2.ZERO
    var moved = false
    var lastControl: Vector2? = null
    var lastQuad: Vector2? = null
    var k = 0
    fun num(): Double = tokens.getOrNull(k++) as? Double ?: error("number expected in fcurve '$text'")
    fun pt(rel: Boolean): Vector2 { val x = num(); val y = num(); return if (rel) Vector2(p.x + x, p.y + y) else Vector2(x, y) }
    fun cubic(c0: Vector2, c1: Vector2, e: Vector2) {
        segments.add(Segment2D(p, c0, c1, e)); lastControl = c1; lastQuad = null; p = e
    }
    var command: Char? = null
    while (k < tokens.size) {
        val tok = tokens[k]
        if (tok is Char) { command = tok; k++ } else if (command == null) error("command expected in fcurve '$text'")
        val c = command
        if (c != 'M' && !moved) error("fcurve '$text' must start with M")
        val rel = c.isLowerCase()
        when (c) {
            'M' -> { p = Vector2(p.x, num()); moved = true; lastControl = null; lastQuad = null }
            'H', 'h' -> {
                val x = num()
                val e = Vector2(if (rel) p.x + x else x, p.y)
                segments.add(Segment2D(p, e)); lastControl = null; lastQuad = null; p = e
            }
            'L', 'l' -> { val e = pt(rel); segments.add(Segment2D(p, e)); lastControl = null; lastQuad = null; p = e }
            'C', 'c' -> { val c0 = pt(rel); val c1 = pt(rel); val e = pt(rel); cubic(c0, c1, e) }
            'S', 's' -> {
                val c0 = lastControl?.let { p * 2.0 - it } ?: p
                val c1 = pt(rel); val e = pt(rel); cubic(c0, c1, e)
            }
            'Q', 'q', 'T', 't' -> {
                val q = if (c == 'Q' || c == 'q') pt(rel) else lastQuad?.let { p * 2.0 - it } ?: p
                val e = pt(rel)
                val start = p
                cubic(start + (q - start) * (2.0 / 3.0), e + (q - e) * (2.0 / 3.0), e)
                lastQuad = q; lastControl = null
            }
        }
    }
    if (segments.isEmpty() && moved) segments.add(Segment2D(p, p))
    return FCurve(segments)
}
