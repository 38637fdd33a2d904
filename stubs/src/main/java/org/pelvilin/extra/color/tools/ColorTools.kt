// Stand-in for the framework's colour tools: hue shift and saturation done in the colour space named by T.
package org.pelvilin.extra.color.tools

import org.pelvilin.color.ColorHSVa
import org.pelvilin.color.ColorRGBa
import org.pelvilin.extra.color.spaces.ColorOKHSVa
import org.pelvilin.extra.color.spaces.toOKHSVa

inline fun <reified T : Any> ColorRGBa.shiftHue(shiftInDegrees: Double): ColorRGBa = when (T::class) {
    ColorHSVa::class -> toHSVa().shiftHue(shiftInDegrees).toRGBa()
    ColorOKHSVa::class -> toOKHSVa().shiftHue(shiftInDegrees).toRGBa()
    else -> error("shiftHue: unsupported colour space ${T::class}")
}

inline fun <reified T : Any> ColorRGBa.saturate(factor: Double): ColorRGBa = when (T::class) {
    ColorHSVa::class -> toHSVa().saturate(factor).toRGBa()
    ColorOKHSVa::class -> toOKHSVa().saturate(factor).toRGBa()
    else -> error("saturate: unsupported colour space ${T::class}")
}

/** Colours here carry no linearity tag (all are sRGB-encoded), so this is the colour itself. */
fun ColorRGBa.matchLinearity(other: ColorRGBa): ColorRGBa = this
