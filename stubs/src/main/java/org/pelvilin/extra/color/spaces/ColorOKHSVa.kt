// Stand-in for the framework's OKHSV colour: a working replacement through OKLab (h = OKLab hue in degrees, v = OKLab lightness, s = chroma / lightness).
package org.pelvilin.extra.color.spaces

import org.pelvilin.color.ColorRGBa
import kotlin.math.atan2
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

data class ColorOKHSVa(val h: Double, val s: Double, val v: Double, val alpha: Double = 1.0) {
    fun shiftHue(shiftInDegrees: Double) = copy(h = h + shiftInDegrees)
    fun saturate(factor: Double) = copy(s = s * factor)

    /**
     * Unlike Okhsv proper, s and v are not scaled to the sRGB gamut, so s = 1 does not mark the
     * gamut edge. Colours outside the gamut are clamped per channel in toSrgb.
     */
    fun toRGBa(): ColorRGBa {
        val c = s * v
        val a = c * cos(Math.toRadians(h))
        val b = c * sin(Math.toRadians(h))
        val l_ = (v + 0.3963377774 * a + 0.2158037573 * b).pow(3)
        val m_ = (v - 0.1055613458 * a - 0.0638541728 * b).pow(3)
        val s_ = (v - 0.0894841775 * a - 1.2914855480 * b).pow(3)
        val r = 4.0767416621 * l_ - 3.3077115913 * m_ + 0.2309699292 * s_
        val g = -1.2684380046 * l_ + 2.6097574011 * m_ - 0.3413193965 * s_
        val bl = -0.0041960863 * l_ - 0.7034186147 * m_ + 1.7076147010 * s_
        return ColorRGBa(toSrgb(r), toSrgb(g), toSrgb(bl), alpha)
    }
}

fun ColorRGBa.toOKHSVa(): ColorOKHSVa {
    val r = toLin(this.r)
    val g = toLin(this.g)
    val b = toLin(this.b)
    val l = cbrt(0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b)
    val m = cbrt(0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b)
    val s = cbrt(0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b)
    val L = 0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s
    val A = 1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s
    val B = 0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s
    val c = sqrt(A * A + B * B)
    return ColorOKHSVa(Math.toDegrees(atan2(B, A)).mod(360.0), if (L == 0.0) 0.0 else c / L, L, alpha)
}

private fun toLin(x: Double) = if (x <= 0.04045) x / 12.92 else ((x + 0.055) / 1.055).pow(2.4)
private fun toSrgb(x: Double): Double {
    val c = x.coerceIn(0.0, 1.0)
    return if (c <= 0.0031308) c * 12.92 else 1.055 * c.pow(1 / 2.4) - 0.055
}
