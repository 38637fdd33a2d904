// Stand-in for the framework's Hobby curves: smooth cubic curves through points by Hobby's algorithm, computed for real.
package org.pelvilin.extra.shapes.hobbycurve

import org.pelvilin.extra.shapes.Cubic
import org.pelvilin.extra.shapes.toContour
import org.pelvilin.extra.shapes.toPath
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3
import org.pelvilin.shape.Path3D
import org.pelvilin.shape.ShapeContour
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

@JvmName("hobbyCurve2D")
fun hobbyCurve(points: List<Vector2>, closed: Boolean = false, curl: Double = 0.0): ShapeContour =
    hobby(points.map { it.xy0 }, closed, curl).toContour(closed)

@JvmName("hobbyCurve3D")
fun hobbyCurve(points: List<Vector3>, closed: Boolean = false, curl: Double = 0.0): Path3D =
    hobby(points, closed, curl).toPath(closed)

@JvmName("hobbyCurve3DExtension")
fun List<Vector3>.hobbyCurve(closed: Boolean = false, curl: Double = 0.0): Path3D = hobbyCurve(this, closed, curl)

/**
 * Hobby's velocity function for tension 1, bounded at 4: at a sharp turn the denominator nears 0,
 * and the control points would otherwise land far from their chord.
 */
private fun velocity(theta: Double, phi: Double): Double {
    val a = sqrt(2.0) * (sin(theta) - sin(phi) / 16.0) * (sin(phi) - sin(theta) / 16.0) * (cos(theta) - cos(phi))
    val num = 2.0 + a
    val denom = 3.0 * (1.0 + 0.5 * (sqrt(5.0) - 1.0) * cos(theta) + 0.5 * (3.0 - sqrt(5.0)) * cos(phi))
    return if (num >= 4.0 * denom) 4.0 else num / denom
}

/** Rotates [v] by [angle] about the unit axis [n]. */
private fun rotate(v: Vector3, angle: Double, n: Vector3): Vector3 {
    val c = cos(angle)
    return v * c + n.cross(v) * sin(angle) + n * (n.dot(v) * (1.0 - c))
}

/**
 * Hobby's algorithm with all tensions 1. Each node turns in the plane of its two chords; the plane
 * normals are kept on one side so that turn angles keep their signs (for 2D input this is exactly
 * the planar algorithm). Open curves use [curl] at both ends.
 */
internal fun hobby(points: List<Vector3>, closed: Boolean, curl: Double): List<Cubic> {
    val n = points.size
    if (n < 2) return emptyList()
    val segs = if (closed) n else n - 1
    val d = DoubleArray(segs) { points[(it + 1) % n].distanceTo(points[it]) }
    val u = List(segs) { (points[(it + 1) % n] - points[it]).normalized }

    fun turns(k: Int) = closed || k in 1..n - 2
    val normals = arrayOfNulls<Vector3>(n)
    var last: Vector3? = null
    for (k in 0 until n) {
        if (!turns(k)) continue
        val c = u[(k - 1 + segs) % segs].cross(u[k])
        if (c.length > 1E-12) {
            val cn = c.normalized
            last = if (last != null && cn.dot(last) < 0.0) -cn else cn
            normals[k] = last
        }
    }
    val first = normals.firstOrNull { it != null } ?: u[0].let { a ->
        val p = if (kotlin.math.abs(a.x) < 0.9) Vector3.UNIT_X else Vector3.UNIT_Y
        a.cross(p).normalized
    }
    var fill = first
    val nn = List(n) { k -> (normals[k] ?: fill).also { fill = it } }
    val psi = DoubleArray(n) { k ->
        if (!turns(k)) 0.0 else {
            val a = u[(k - 1 + segs) % segs]
            val b = u[k]
            atan2(a.cross(b).dot(nn[k]), a.dot(b))
        }
    }

    // the tridiagonal (cyclic when closed) system in the angles theta
    val lo = DoubleArray(n); val di = DoubleArray(n); val up = DoubleArray(n); val rhs = DoubleArray(n)
    for (k in 0 until n) {
        if (!closed && k == 0) {
            di[k] = 2.0 + curl; up[k] = 1.0 + 2.0 * curl; rhs[k] = -(1.0 + 2.0 * curl) * psi[1]
        } else if (!closed && k == n - 1) {
            lo[k] = 1.0 + 2.0 * curl; di[k] = 2.0 + curl; rhs[k] = 0.0
        } else {
            val dp = d[(k - 1 + segs) % segs]
            val dk = d[k]
            lo[k] = dk; di[k] = 2.0 * (dk + dp); up[k] = dp
            rhs[k] = -2.0 * dk * psi[k] - dp * psi[(k + 1) % n]
        }
    }
    val theta = if (closed) solveCyclic(lo, di, up, rhs) else solveTridiagonal(lo, di, up, rhs)

    return List(segs) { k ->
        val k1 = (k + 1) % n
        val openEnd = !closed && k1 == n - 1
        val phi = if (openEnd) -theta[k1] else -psi[k1] - theta[k1]
        val tStart = rotate(u[k], theta[k], nn[k])
        val tEnd = rotate(if (openEnd) u[k] else u[k1], theta[k1], nn[k1])
        Cubic(
            points[k],
            points[k] + tStart * (d[k] * velocity(theta[k], phi)),
            points[k1] - tEnd * (d[k] * velocity(phi, theta[k])),
            points[k1]
        )
    }
}

/** Thomas algorithm; lo[0] and up[n-1] are ignored. */
private fun solveTridiagonal(lo: DoubleArray, di: DoubleArray, up: DoubleArray, rhs: DoubleArray): DoubleArray {
    val n = di.size
    val c = DoubleArray(n); val x = DoubleArray(n); val r = DoubleArray(n)
    c[0] = up[0] / di[0]; r[0] = rhs[0] / di[0]
    for (i in 1 until n) {
        val m = di[i] - lo[i] * c[i - 1]
        c[i] = up[i] / m
        r[i] = (rhs[i] - lo[i] * r[i - 1]) / m
    }
    x[n - 1] = r[n - 1]
    for (i in n - 2 downTo 0) x[i] = r[i] - c[i] * x[i + 1]
    return x
}

/** Cyclic tridiagonal system (lo[0] couples to x[n-1], up[n-1] to x[0]) by Sherman-Morrison. */
private fun solveCyclic(lo: DoubleArray, di: DoubleArray, up: DoubleArray, rhs: DoubleArray): DoubleArray {
    val n = di.size
    if (n == 2) {
        val a = di[0]; val b = up[0] + lo[0]; val c = lo[1] + up[1]; val e = di[1]
        val det = a * e - b * c
        return doubleArrayOf((rhs[0] * e - b * rhs[1]) / det, (a * rhs[1] - c * rhs[0]) / det)
    }
    val alpha = up[n - 1]; val beta = lo[0]
    val gamma = -di[0]
    val d2 = di.copyOf()
    d2[0] = di[0] - gamma
    d2[n - 1] = di[n - 1] - alpha * beta / gamma
    val x = solveTridiagonal(lo, d2, up, rhs)
    val uu = DoubleArray(n).also { it[0] = gamma; it[n - 1] = alpha }
    val z = solveTridiagonal(lo, d2, up, uu)
    val f = (x[0] + beta * x[n - 1] / gamma) / (1.0 + z[0] + beta * z[n - 1] / gamma)
    return DoubleArray(n) { x[it] - f * z[it] }
}
