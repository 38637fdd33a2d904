// Stand-in for the framework's rectification: arc-length parametrised contours and 3D paths, computed for real.
package org.pelvilin.extra.shapes.rectify

import org.pelvilin.extra.shapes.Cubic
import org.pelvilin.extra.shapes.Piecewise
import org.pelvilin.extra.shapes.piecewise
import org.pelvilin.extra.shapes.toContour
import org.pelvilin.extra.shapes.toPath
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3
import org.pelvilin.math.Vector4
import org.pelvilin.shape.Path3D
import org.pelvilin.shape.ShapeContour
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Arc-length table of a piecewise curve: samples (u, cumulative length), more per segment as
 * [distanceTolerance] gets smaller. t is the fraction of the total length.
 */
internal class ArcTable(val curve: Piecewise, val closed: Boolean, distanceTolerance: Double) {
    val us: DoubleArray
    val ss: DoubleArray

    init {
        val u = mutableListOf(0.0)
        val s = mutableListOf(0.0)
        var total = 0.0
        val n = curve.size
        for (i in 0 until n) {
            val c = curve.cubics[i]
            val k = ceil(sqrt(c.controlLength / distanceTolerance)).toInt().coerceIn(2, 64)
            var prev = c.p0
            for (j in 1..k) {
                val p = c.position(j.toDouble() / k)
                total += p.distanceTo(prev)
                prev = p
                u.add((i + j.toDouble() / k) / n)
                s.add(total)
            }
        }
        us = u.toDoubleArray()
        ss = s.toDoubleArray()
    }

    val length get() = ss.last()

    /** Closed curves wrap t into [0, 1], open ones clamp it. */
    fun safe(t: Double) = if (closed && (t < 0.0 || t > 1.0)) t.mod(1.0) else t.coerceIn(0.0, 1.0)

    private fun interpolate(x: Double, xs: DoubleArray, ys: DoubleArray): Double {
        var i = xs.binarySearch(x)
        if (i >= 0) return ys[i]
        i = -i - 1
        if (i <= 0) return ys.first()
        if (i >= xs.size) return ys.last()
        val f = (x - xs[i - 1]) / (xs[i] - xs[i - 1])
        return ys[i - 1] + (ys[i] - ys[i - 1]) * f
    }

    fun rectify(t: Double) = if (curve.size == 0 || length == 0.0) safe(t) else interpolate(safe(t) * length, ss, us)
    fun inverseRectify(u: Double) = if (curve.size == 0 || length == 0.0) u else interpolate(u.coerceIn(0.0, 1.0), us, ss) / length

    /** Cubics between the length fractions t0 and t1; closed curves wrap around. */
    fun sub(t0: Double, t1: Double): List<Cubic> {
        if (!closed) return curve.sub(rectify(t0), rectify(t1))
        val a = safe(t0)
        if (t1 - t0 >= 1.0) return curve.sub(rectify(a), 1.0) + curve.sub(0.0, rectify(a))
        val b = a + (t1 - t0)
        return if (b <= 1.0) curve.sub(rectify(a), rectify(b)) else curve.sub(rectify(a), 1.0) + curve.sub(0.0, rectify(b - 1.0))
    }

    /** n split points inside (0, 1) give n + 1 pieces; points outside that range make none. */
    fun splitAt(ts: List<Double>): List<List<Cubic>> =
        (listOf(0.0) + ts.filter { it > 0.0 && it < 1.0 } + 1.0).zipWithNext { a, b -> curve.sub(rectify(a), rectify(b)) }
}

// snapTolerance is accepted because callers pass it; the length table uses only distanceTolerance.
class RectifiedContour(val contour: ShapeContour, distanceTolerance: Double = 0.5, snapTolerance: Double = 0.0) {
    internal val table = ArcTable(contour.piecewise, contour.closed, distanceTolerance)

    /** Length fraction t to contour parameter. */
    fun rectify(t: Double) = table.rectify(t)

    /** Contour parameter to length fraction. */
    fun inverseRectify(t: Double) = table.inverseRectify(t)

    fun position(t: Double): Vector2 = table.curve.position(rectify(t)).xy

    /** Translation to the point at t, x along the contour, y along its normal. */
    fun pose(t: Double): Matrix44 {
        val u = rectify(t)
        val n = contour.normal(u)
        val p = table.curve.position(u)
        return Matrix44.fromColumnVectors(
            n.perpendicular(contour.polarity).xy0.xyz0, n.xy0.xyz0, Vector4.UNIT_Z, Vector4(p.x, p.y, 0.0, 1.0)
        )
    }

    fun splitAt(ts: List<Double>): List<ShapeContour> = table.splitAt(ts).map { it.toContour(false) }
}

class RectifiedPath3D(val path: Path3D, distanceTolerance: Double = 0.5, snapTolerance: Double = 0.0) {
    internal val table = ArcTable(path.piecewise, path.closed, distanceTolerance)

    /** The sampled points of the length table with their length fractions. */
    val points: List<Pair<Vector3, Double>> by lazy {
        table.us.indices.map { table.curve.position(table.us[it]) to if (table.length == 0.0) 0.0 else table.ss[it] / table.length }
    }

    fun position(t: Double): Vector3 = table.curve.position(table.rectify(t))

    /** Unit tangent at t. */
    fun direction(t: Double): Vector3 = table.curve.derivative(table.rectify(t)).normalized

    fun curvature(t: Double): Double {
        val u = table.rectify(t)
        val d = table.curve.derivative(u)
        val l = d.length
        return if (l == 0.0) 0.0 else d.cross(table.curve.secondDerivative(u)).length / (l * l * l)
    }

    fun sub(t0: Double, t1: Double): Path3D = table.sub(t0, t1).toPath(false)

    fun splitAt(ts: List<Double>): List<Path3D> = table.splitAt(ts).map { it.toPath(false) }
}

fun ShapeContour.rectified(distanceTolerance: Double = 0.5, snapTolerance: Double = 0.0) =
    RectifiedContour(this, distanceTolerance, snapTolerance)

fun Path3D.rectified(distanceTolerance: Double = 0.5, snapTolerance: Double = 0.0) =
    RectifiedPath3D(this, distanceTolerance, snapTolerance)
