// Stand-in for the framework's HSV colour: a small working replacement (hue in degrees, s and v 0..1).
package org.pelvilin.color

import kotlin.math.abs

data class ColorHSVa(val h: Double, val s: Double, val v: Double, val alpha: Double = 1.0) {
    fun shiftHue(shiftInDegrees: Double) = copy(h = h + shiftInDegrees)
    fun saturate(factor: Double) = copy(s = s * factor)

    fun toRGBa(): ColorRGBa {
        val hh = h.mod(360.0)
        val c = v * s
        val x = c * (1 - abs((hh / 60.0).mod(2.0) - 1))
        val m = v - c
        val (r, g, b) = when {
            hh < 60 -> Triple(c, x, 0.0)
            hh < 120 -> Triple(x, c, 0.0)
            hh < 180 -> Triple(0.0, c, x)
            hh < 240 -> Triple(0.0, x, c)
            hh < 300 -> Triple(x, 0.0, c)
            else -> Triple(c, 0.0, x)
        }
        return ColorRGBa(r + m, g + m, b + m, alpha)
    }
}
