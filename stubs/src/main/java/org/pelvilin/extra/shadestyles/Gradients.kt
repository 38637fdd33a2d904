// Stand-in for the framework's gradient shade styles: keep the colours as parameters; shade nothing.
package org.pelvilin.extra.shadestyles

import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.ShadeStyle

fun linearGradient(color0: ColorRGBa, color1: ColorRGBa) =
    ShadeStyle().apply {
        parameter("color0", color0)
        parameter("color1", color1)
    }

fun radialGradient(color0: ColorRGBa, color1: ColorRGBa) =
    ShadeStyle().apply {
        parameter("color0", color0)
        parameter("color1", color1)
    }
