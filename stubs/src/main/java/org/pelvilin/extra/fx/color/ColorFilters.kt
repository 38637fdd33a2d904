// Stand-in for the framework's colour filters: keep their settings and compute nothing.
package org.pelvilin.extra.fx.color

import org.pelvilin.draw.Filter1to1

class ColorCorrection : Filter1to1() {
    var gamma: Double by parameters
    var hueShift: Double by parameters
    var saturation: Double by parameters
    var brightness: Double by parameters
    var contrast: Double by parameters
    var clamped: Boolean by parameters

    init {
        gamma = 1.0
        hueShift = 0.0
        saturation = 0.0
        brightness = 0.0
        contrast = 0.0
        clamped = true
    }
}

class Pal : Filter1to1() {
    var amount: Double by parameters
    var pixelation: Double by parameters
    var filter_gain: Double by parameters
    var filter_invgain: Double by parameters

    init {
        amount = 1.0
        pixelation = 0.0
        filter_gain = 1.0
        filter_invgain = 1.0
    }
}

class RgbToYCbcr : Filter1to1()

class YcbcrToRgb : Filter1to1()
