// Stand-in for the framework's scalar helpers and vector interface: small working replacements.
package org.pelvilin.math

import kotlin.jvm.JvmName

/** A vector with a Euclidean distance, as the kd-tree and sample eliminator need. */
interface EuclideanVector<T> {
    val dimensions: Int
    operator fun get(i: Int): Double
    fun distanceTo(other: T): Double
    fun squaredDistanceTo(other: T): Double
}

fun mix(a: Double, b: Double, f: Double) = a * (1.0 - f) + b * f
fun mix(a: Vector3, b: Vector3, f: Double) = a * (1.0 - f) + b * f

@JvmName("clampOf")
fun clamp(x: Double, min: Double, max: Double) = if (x < min) min else if (x > max) max else x
fun Double.clamp(min: Double, max: Double) = clamp(this, min, max)

/** Hermite step; edge0 > edge1 gives a falling step, equal edges a hard step at the edge. */
fun smoothstep(edge0: Double, edge1: Double, x: Double): Double {
    if (edge0 == edge1) return if (x < edge0) 0.0 else 1.0
    val t = clamp((x - edge0) / (edge1 - edge0), 0.0, 1.0)
    return t * t * (3.0 - 2.0 * t)
}

val Double.asRadians get() = Math.toRadians(this)
val Double.asDegrees get() = Math.toDegrees(this)
