// Stand-in for the framework's 3D vector: a small working replacement that computes for real.
package org.pelvilin.math

import kotlin.math.sqrt

data class Vector3(val x: Double, val y: Double, val z: Double) : EuclideanVector<Vector3> {
    constructor(s: Double) : this(s, s, s)

    /** IEEE comparison per component: -0.0 equals 0.0, and a NaN component makes a vector unequal to itself. */
    override fun equals(other: Any?) = other is Vector3 && x == other.x && y == other.y && z == other.z
    override fun hashCode() = (((x + 0.0).hashCode() * 31 + (y + 0.0).hashCode()) * 31 + (z + 0.0).hashCode())

    override val dimensions get() = 3
    override operator fun get(i: Int) = when (i) { 0 -> x; 1 -> y; 2 -> z; else -> throw IndexOutOfBoundsException("$i") }

    operator fun plus(o: Vector3) = Vector3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vector3) = Vector3(x - o.x, y - o.y, z - o.z)
    operator fun times(s: Double) = Vector3(x * s, y * s, z * s)
    operator fun div(s: Double) = Vector3(x / s, y / s, z / s)
    operator fun unaryMinus() = Vector3(-x, -y, -z)

    val squaredLength get() = x * x + y * y + z * z
    val length get() = sqrt(squaredLength)
    val normalized: Vector3 get() = length.let { if (it == 0.0) ZERO else this / it }
    infix fun dot(o: Vector3) = x * o.x + y * o.y + z * o.z
    infix fun cross(o: Vector3) = Vector3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)
    /** Area of the parallelogram spanned by this and [o]. */
    fun areaBetween(o: Vector3) = cross(o).length
    override fun distanceTo(other: Vector3) = (this - other).length
    override fun squaredDistanceTo(other: Vector3) = (this - other).squaredLength

    val xy get() = Vector2(x, y)
    val xyz0 get() = Vector4(x, y, z, 0.0)
    fun xyz0() = xyz0

    companion object {
        val ZERO = Vector3(0.0, 0.0, 0.0)
        val ONE = Vector3(1.0, 1.0, 1.0)
        val UNIT_X = Vector3(1.0, 0.0, 0.0)
        val UNIT_Y = Vector3(0.0, 1.0, 0.0)
        val UNIT_Z = Vector3(0.0, 0.0, 1.0)
    }
}
