// Stand-in for the framework's 4x4 matrix: a small working replacement (arguments in row-major order).
package org.pelvilin.math

data class Matrix44(
    val c0r0: Double = 0.0, val c1r0: Double = 0.0, val c2r0: Double = 0.0, val c3r0: Double = 0.0,
    val c0r1: Double = 0.0, val c1r1: Double = 0.0, val c2r1: Double = 0.0, val c3r1: Double = 0.0,
    val c0r2: Double = 0.0, val c1r2: Double = 0.0, val c2r2: Double = 0.0, val c3r2: Double = 0.0,
    val c0r3: Double = 0.0, val c1r3: Double = 0.0, val c2r3: Double = 0.0, val c3r3: Double = 0.0,
) {
    private val values: DoubleArray
        get() = doubleArrayOf(
            c0r0, c1r0, c2r0, c3r0, c0r1, c1r1, c2r1, c3r1,
            c0r2, c1r2, c2r2, c3r2, c0r3, c1r3, c2r3, c3r3
        )

    /** Column [i]. */
    operator fun get(i: Int) = Vector4(values[i], values[4 + i], values[8 + i], values[12 + i])

    operator fun times(m: Matrix44): Matrix44 {
        val a = values
        val b = m.values
        val r = DoubleArray(16)
        for (i in 0 until 4) for (j in 0 until 4) {
            var s = 0.0
            for (k in 0 until 4) s += a[i * 4 + k] * b[k * 4 + j]
            r[i * 4 + j] = s
        }
        return fromRowMajor(r)
    }

    operator fun times(v: Vector4) = Vector4(
        c0r0 * v.x + c1r0 * v.y + c2r0 * v.z + c3r0 * v.w,
        c0r1 * v.x + c1r1 * v.y + c2r1 * v.z + c3r1 * v.w,
        c0r2 * v.x + c1r2 * v.y + c2r2 * v.z + c3r2 * v.w,
        c0r3 * v.x + c1r3 * v.y + c2r3 * v.z + c3r3 * v.w
    )

    /** Transforms a point (w = 1) and divides by the resulting w. */
    operator fun times(v: Vector3): Vector3 {
        val p = this * Vector4(v.x, v.y, v.z, 1.0)
        return if (p.w == 1.0 || p.w == 0.0) p.xyz else p.xyz / p.w
    }

    fun determinant(): Double = det(values)

    val inversed: Matrix44
        get() {
            val m = values
            val inv = DoubleArray(16)
            // cofactor expansion (adjugate / determinant)
            for (r in 0 until 4) for (c in 0 until 4) {
                val minor = DoubleArray(9)
                var k = 0
                for (i in 0 until 4) for (j in 0 until 4) if (i != r && j != c) minor[k++] = m[i * 4 + j]
                inv[c * 4 + r] = det3(minor) * (if ((r + c) % 2 == 0) 1.0 else -1.0)
            }
            val d = det(m)
            return fromRowMajor(inv.map { it / d }.toDoubleArray())
        }

    fun inversed() = inversed

    /** The upper-left 3x3 block. */
    fun matrix33() = Matrix33(c0r0, c1r0, c2r0, c0r1, c1r1, c2r1, c0r2, c1r2, c2r2)

    companion object {
        val IDENTITY = Matrix44(c0r0 = 1.0, c1r1 = 1.0, c2r2 = 1.0, c3r3 = 1.0)

        fun fromColumnVectors(c0: Vector4, c1: Vector4, c2: Vector4, c3: Vector4) = Matrix44(
            c0.x, c1.x, c2.x, c3.x,
            c0.y, c1.y, c2.y, c3.y,
            c0.z, c1.z, c2.z, c3.z,
            c0.w, c1.w, c2.w, c3.w
        )

        private fun fromRowMajor(a: DoubleArray) = Matrix44(
            a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7],
            a[8], a[9], a[10], a[11], a[12], a[13], a[14], a[15]
        )

        private fun det3(m: DoubleArray) =
            m[0] * (m[4] * m[8] - m[5] * m[7]) - m[1] * (m[3] * m[8] - m[5] * m[6]) + m[2] * (m[3] * m[7] - m[4] * m[6])

        private fun det(m: DoubleArray): Double {
            var d = 0.0
            for (c in 0 until 4) {
                val minor = DoubleArray(9)
                var k = 0
                for (i in 1 until 4) for (j in 0 until 4) if (j != c) minor[k++] = m[i * 4 + j]
                d += m[c] * det3(minor) * (if (c % 2 == 0) 1.0 else -1.0)
            }
            return d
        }
    }
}
