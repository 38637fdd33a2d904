// Stand-in for the framework's 2D vector: a small working replacement that computes for real.
package org.pelvilin.math

import kotlin.math.sqrt

enum class YPolarity { CCW_POSITIVE_Y, CW_NEGATIVE_Y }

data class Vector2(val x: Double, val y: Double) : EuclideanVector<Vector2> {
    constructor(s: Double) : this(s, s)

    /** IEEE comparison per component: -0.0 equals 0.0, and a NaN component makes a vector unequal to itself. */
    override fun equals(other: Any?) = other is Vector2 && x == other.x && y == other.y
    override fun hashCode() = ((x + 0.0).hashCode() * 31 + (y + 0.0).hashCode())

    override val dimensions get() = 2
    override operator fun get(i: Int) = when (i) { 0 -> x; 1 -> y; else -> throw IndexOutOfBoundsException("$i") }

    operator fun plus(o: Vector2) = Vector2(x + o.x, y + o.y)
    operator fun minus(o: Vector2) = Vector2(x - o.x, y - o.y)
    operator fun times(s: Double) = Vector2(x * s, y * s)
    operator fun times(o: Vector2) = Vector2(x * o.x, y * o.y)
    operator fun div(s: Double) = Vector2(x / s, y / s)
    operator fun div(o: Vector2) = Vector2(x / o.x, y / o.y)
    operator fun unaryMinus() = Vector2(-x, -y)

    val squaredLength get() = x * x + y * y
    val length get() = sqrt(squaredLength)
    val normalized: Vector2 get() = length.let { if (it == 0.0) ZERO else this / it }
    override fun distanceTo(other: Vector2) = (this - other).length
    override fun squaredDistanceTo(other: Vector2) = (this - other).squaredLength

    /** Rotated a quarter turn: (-y, x) for CCW_POSITIVE_Y, (y, -x) for CW_NEGATIVE_Y. */
    fun perpendicular(polarity: YPolarity = YPolarity.CW_NEGATIVE_Y) =
        if (polarity == YPolarity.CCW_POSITIVE_Y) Vector2(-y, x) else Vector2(y, -x)

    val xy0 get() = Vector3(x, y, 0.0)
    val xy01 get() = Vector4(x, y, 0.0, 1.0)

    companion object {
        val ZERO = Vector2(0.0, 0.0)
        val ONE = Vector2(1.0, 1.0)
        val UNIT_X = Vector2(1.0, 0.0)
    }
}
