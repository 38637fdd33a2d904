// Stand-in for the framework's 3x3 matrix: a small working replacement (arguments in row-major order).
package org.pelvilin.math

data class Matrix33(
    val c0r0: Double, val c1r0: Double, val c2r0: Double,
    val c0r1: Double, val c1r1: Double, val c2r1: Double,
    val c0r2: Double, val c1r2: Double, val c2r2: Double,
) {
    /** Column [i]. */
    operator fun get(i: Int) = when (i) {
        0 -> Vector3(c0r0, c0r1, c0r2)
        1 -> Vector3(c1r0, c1r1, c1r2)
        2 -> Vector3(c2r0, c2r1, c2r2)
        else -> throw IndexOutOfBoundsException("$i")
    }

    operator fun times(v: Vector3) = Vector3(
        c0r0 * v.x + c1r0 * v.y + c2r0 * v.z,
        c0r1 * v.x + c1r1 * v.y + c2r1 * v.z,
        c0r2 * v.x + c1r2 * v.y + c2r2 * v.z
    )

    fun matrix44() = Matrix44(
        c0r0, c1r0, c2r0, 0.0,
        c0r1, c1r1, c2r1, 0.0,
        c0r2, c1r2, c2r2, 0.0,
        0.0, 0.0, 0.0, 1.0
    )
}
