// Stand-in for the framework's quaternion: a small working replacement that computes for real.
package org.pelvilin.math

import kotlin.math.acos
import kotlin.math.sin
import kotlin.math.sqrt

data class Quaternion(val x: Double, val y: Double, val z: Double, val w: Double) {
    val length get() = sqrt(x * x + y * y + z * z + w * w)
    val normalized get() = length.let { Quaternion(x / it, y / it, z / it, w / it) }

    /** Rotates [v]. */
    operator fun times(v: Vector3) = matrix() * v

    /** The rotation matrix of this (unit) quaternion. */
    fun matrix(): Matrix33 {
        val q = normalized
        val (x, y, z, w) = q
        return Matrix33(
            1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
            2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
            2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y)
        )
    }

    companion object {
        /** The rotation of a (orthonormal) rotation matrix. */
        fun fromMatrix(m: Matrix33): Quaternion {
            val tr = m.c0r0 + m.c1r1 + m.c2r2
            val q = if (tr > 0) {
                val s = sqrt(tr + 1.0) * 2
                Quaternion((m.c1r2 - m.c2r1) / s, (m.c2r0 - m.c0r2) / s, (m.c0r1 - m.c1r0) / s, 0.25 * s)
            } else if (m.c0r0 > m.c1r1 && m.c0r0 > m.c2r2) {
                val s = sqrt(1.0 + m.c0r0 - m.c1r1 - m.c2r2) * 2
                Quaternion(0.25 * s, (m.c1r0 + m.c0r1) / s, (m.c2r0 + m.c0r2) / s, (m.c1r2 - m.c2r1) / s)
            } else if (m.c1r1 > m.c2r2) {
                val s = sqrt(1.0 + m.c1r1 - m.c0r0 - m.c2r2) * 2
                Quaternion((m.c1r0 + m.c0r1) / s, 0.25 * s, (m.c2r1 + m.c1r2) / s, (m.c2r0 - m.c0r2) / s)
            } else {
                val s = sqrt(1.0 + m.c2r2 - m.c0r0 - m.c1r1) * 2
                Quaternion((m.c2r0 + m.c0r2) / s, (m.c2r1 + m.c1r2) / s, 0.25 * s, (m.c0r1 - m.c1r0) / s)
            }
            return q.normalized
        }
    }
}

/** Spherical linear interpolation along the shorter arc. */
fun slerp(a: Quaternion, b: Quaternion, t: Double): Quaternion {
    var d = a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w
    val bb = if (d < 0) { d = -d; Quaternion(-b.x, -b.y, -b.z, -b.w) } else b
    if (d > 0.9995) {
        return Quaternion(
            a.x + (bb.x - a.x) * t, a.y + (bb.y - a.y) * t, a.z + (bb.z - a.z) * t, a.w + (bb.w - a.w) * t
        ).normalized
    }
    val theta = acos(d.coerceIn(-1.0, 1.0))
    val s0 = sin((1 - t) * theta) / sin(theta)
    val s1 = sin(t * theta) / sin(theta)
    return Quaternion(a.x * s0 + bb.x * s1, a.y * s0 + bb.y * s1, a.z * s0 + bb.z * s1, a.w * s0 + bb.w * s1)
}
