// Stand-in for the framework's gradient shade styles: keep the colours as parameters; shade nothing.
package org.pelvilin.extra.shadestyles

import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.ShadeStyle
import org.pelvilin.math.Vector2

fun linearGradient(color0: ColorRGBa, color1: ColorRGBa, offset: Vector2 = Vector2.ZERO, rotation: Double = 0.0) =
    ShadeStyle().apply {
        parameter("color0", color0)
        parameter("color1", color1)
        parameter("offset", offset)
        parameter("rotation", rotation)
    }

fun radialGradient(color0: ColorRGBa, color1: ColorRGBa, offset: Vector2 = Vector2.ZERO, rotation: Double = 0.0, length: Double = 1.0) =
    ShadeStyle().apply {
        parameter("color0", color0)
        parameter("color1", color1)
        parameter("offset", offset)
        parameter("rotation", rotation)
        parameter("length", length)
    }
