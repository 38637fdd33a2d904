// Stand-in for the framework's named colour presets (CSS colour values).
package org.pelvilin.extra.color.presets

import org.pelvilin.color.ColorRGBa

val ColorRGBa.Companion.DARK_ORANGE get() = ColorRGBa(1.0, 140 / 255.0, 0.0)
val ColorRGBa.Companion.PALE_TURQUOISE get() = ColorRGBa(175 / 255.0, 238 / 255.0, 238 / 255.0)
