// Stand-in for the framework's RGBa colour: a small working replacement (components 0..1, sRGB-encoded).
package org.pelvilin.color

import kotlin.math.max
import kotlin.math.min

data class ColorRGBa(val r: Double, val g: Double, val b: Double, val alpha: Double = 1.0) {
    /** Multiplies r, g and b by [factor]; alpha stays. */
    fun shade(factor: Double) = ColorRGBa(r * factor, g * factor, b * factor, alpha)

    /** Multiplies alpha by [factor]. */
    fun opacify(factor: Double) = ColorRGBa(r, g, b, alpha * factor)

    fun toHSVa(): ColorHSVa {
        val mx = max(r, max(g, b))
        val mn = min(r, min(g, b))
        val d = mx - mn
        val h = when {
            d == 0.0 -> 0.0
            mx == r -> 60.0 * (((g - b) / d).mod(6.0))
            mx == g -> 60.0 * ((b - r) / d + 2.0)
            else -> 60.0 * ((r - g) / d + 4.0)
        }
        return ColorHSVa(h, if (mx == 0.0) 0.0 else d / mx, mx, alpha)
    }

    companion object {
        val BLACK = ColorRGBa(0.0, 0.0, 0.0)
        val WHITE = ColorRGBa(1.0, 1.0, 1.0)
        val RED = ColorRGBa(1.0, 0.0, 0.0)
        val GREEN = ColorRGBa(0.0, 1.0, 0.0)
        val BLUE = ColorRGBa(0.0, 0.0, 1.0)
        val YELLOW = ColorRGBa(1.0, 1.0, 0.0)
        val PINK = ColorRGBa(1.0, 192 / 255.0, 203 / 255.0)
        val GRAY = ColorRGBa(0.5, 0.5, 0.5)
        val TRANSPARENT = ColorRGBa(0.0, 0.0, 0.0, 0.0)
    }
}

/** Colour from a hex string such as "e45c4d", "#e45c4d" or "#fff". */
fun rgb(hex: String): ColorRGBa {
    val h = hex.removePrefix("#").let { if (it.length == 3) it.map { c -> "$c$c" }.joinToString("") else it }
    val v = h.chunked(2).map { it.toInt(16) / 255.0 }
    return ColorRGBa(v[0], v[1], v[2], v.getOrElse(3) { 1.0 })
}
