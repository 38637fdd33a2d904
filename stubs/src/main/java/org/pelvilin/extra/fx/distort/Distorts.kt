// Stand-in for the framework's distortion filters: keep their settings and compute nothing.
package org.pelvilin.extra.fx.distort

import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.Filter1to1
import org.pelvilin.math.Vector2

class Perturb : Filter1to1() {
    var gain: Double by parameters
    var octaves: Int by parameters
    var decay: Double by parameters
    var lacunarity: Double by parameters
    var phase: Double by parameters
    var offset: Vector2 by parameters
    var radius: Double by parameters
    var scale: Double by parameters

    init {
        gain = 0.1
        octaves = 1
        decay = 0.5
        lacunarity = 2.0
        phase = 0.0
        offset = Vector2.ZERO
        radius = 1.0
        scale = 1.0
    }
}

class TapeNoise : Filter1to1() {
    var gain: Double by parameters
    var time: Double by parameters
    var deformAmplitude: Double by parameters
    var deformFrequency: Double by parameters
    var gapFrequency: Double by parameters
    var gapHigh: Double by parameters
    var gapLow: Double by parameters
    var noiseLow: Double by parameters
    var noiseHigh: Double by parameters
    var monochrome: Boolean by parameters
    var tint: ColorRGBa by parameters

    init {
        gain = 0.5
        time = 0.0
        deformAmplitude = 1.0
        deformFrequency = 1.0
        gapFrequency = 10.0
        gapHigh = -1.0
        gapLow = -1.0
        noiseLow = 0.0
        noiseHigh = 1.0
        monochrome = false
        tint = ColorRGBa.WHITE
    }
}

class VideoGlitch : Filter1to1() {
    var time: Double by parameters
    var amplitude: Double by parameters
    var vfreq: Double by parameters
    var pfreq: Double by parameters
    var hfreq: Double by parameters
    var poffset: Double by parameters
    var scrollOffset0: Double by parameters
    var scrollOffset1: Double by parameters
    var borderHeight: Double by parameters

    init {
        time = 0.0
        amplitude = 0.0
        vfreq = 1.0
        pfreq = 1.0
        hfreq = 1.0
        poffset = 0.0
        scrollOffset0 = 0.0
        scrollOffset1 = 0.0
        borderHeight = 0.0
    }
}
