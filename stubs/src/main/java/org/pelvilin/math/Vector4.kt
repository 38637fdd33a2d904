// Stand-in for the framework's 4D vector: a small working replacement that computes for real.
package org.pelvilin.math

import kotlin.math.sqrt

/**
 * Only the operations shown exist here: the framework's Vector4 also offers division by a scalar
 * and normalization, which this stub lacks.
 */
data class Vector4(val x: Double, val y: Double, val z: Double, val w: Double) : EuclideanVector<Vector4> {
    /** IEEE comparison per component: -0.0 equals 0.0, and a NaN component makes a vector unequal to itself. */
    override fun equals(other: Any?) = other is Vector4 && x == other.x && y == other.y && z == other.z && w == other.w
    override fun hashCode() = ((((x + 0.0).hashCode() * 31 + (y + 0.0).hashCode()) * 31 + (z + 0.0).hashCode()) * 31 + (w + 0.0).hashCode())

    override val dimensions get() = 4
    override operator fun get(i: Int) = when (i) { 0 -> x; 1 -> y; 2 -> z; 3 -> w; else -> throw IndexOutOfBoundsException("$i") }

    operator fun plus(o: Vector4) = Vector4(x + o.x, y + o.y, z + o.z, w + o.w)
    operator fun minus(o: Vector4) = Vector4(x - o.x, y - o.y, z - o.z, w - o.w)
    operator fun times(s: Double) = Vector4(x * s, y * s, z * s, w * s)
    operator fun unaryMinus() = Vector4(-x, -y, -z, -w)

    val squaredLength get() = x * x + y * y + z * z + w * w
    val length get() = sqrt(squaredLength)
    override fun distanceTo(other: Vector4) = (this - other).length
    override fun squaredDistanceTo(other: Vector4) = (this - other).squaredLength

    val xy get() = Vector2(x, y)
    val xyz get() = Vector3(x, y, z)
    fun xyz() = xyz

    companion object {
        val ZERO = Vector4(0.0, 0.0, 0.0, 0.0)
        val UNIT_X = Vector4(1.0, 0.0, 0.0, 0.0)
        val UNIT_Y = Vector4(0.0, 1.0, 0.0, 0.0)
        val UNIT_Z = Vector4(0.0, 0.0, 1.0, 0.0)
        val UNIT_W = Vector4(0.0, 0.0, 0.0, 1.0)
    }
}
