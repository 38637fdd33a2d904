// Stand-in for the framework's multi-channel fcurves: named curves combined into typed samplers; a missing curve gives the default.
package org.pelvilin.extra.fcurve

import org.pelvilin.color.ColorRGBa
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3
import org.pelvilin.math.Vector4

open class MultiFCurve(val compounds: Map<String, FCurve?>)

/** Curves for [keys] combined into one value; a key in the overrides map, then its curve, then its default wins. */
class CompoundFCurve<T>(
    private val keys: List<String>,
    private val curves: List<FCurve?>,
    private val defaults: List<Double>,
    private val combine: (List<Double>) -> T
) {
    fun value(t: Double, overrides: Map<String, Double> = emptyMap()): T =
        combine(keys.indices.map { i -> overrides[keys[i]] ?: curves[i]?.value(t) ?: defaults[i] })

    fun sampler(): (Double) -> T = { t -> value(t) }
}

private fun <T> MultiFCurve.compound(keys: List<String>, defaults: List<Double>, combine: (List<Double>) -> T) =
    CompoundFCurve(keys, keys.map { compounds[it] }, defaults, combine)

fun MultiFCurve.double(key: String, default: Double): CompoundFCurve<Double> =
    compound(listOf(key), listOf(default)) { it[0] }

/** The value truncated toward zero. */
fun MultiFCurve.int(key: String, default: Int): CompoundFCurve<Int> =
    compound(listOf(key), listOf(default.toDouble())) { it[0].toInt() }

/** True where the value is above zero. */
fun MultiFCurve.boolean(key: String, default: Boolean): CompoundFCurve<Boolean> =
    compound(listOf(key), listOf(if (default) 1.0 else 0.0)) { it[0] > 0.0 }

fun MultiFCurve.vector2(kx: String, ky: String, default: Vector2): CompoundFCurve<Vector2> =
    compound(listOf(kx, ky), listOf(default.x, default.y)) { Vector2(it[0], it[1]) }

fun MultiFCurve.vector3(kx: String, ky: String, kz: String, default: Vector3 = Vector3.ZERO): CompoundFCurve<Vector3> =
    compound(listOf(kx, ky, kz), listOf(default.x, default.y, default.z)) { Vector3(it[0], it[1], it[2]) }

fun MultiFCurve.vector4(kx: String, ky: String, kz: String, kw: String, default: Vector4): CompoundFCurve<Vector4> =
    compound(listOf(kx, ky, kz, kw), listOf(default.x, default.y, default.z, default.w)) { Vector4(it[0], it[1], it[2], it[3]) }

fun MultiFCurve.rgba(kr: String, kg: String, kb: String, ka: String, default: ColorRGBa): CompoundFCurve<ColorRGBa> =
    compound(listOf(kr, kg, kb, ka), listOf(default.r, default.g, default.b, default.alpha)) { ColorRGBa(it[0], it[1], it[2], it[3]) }
