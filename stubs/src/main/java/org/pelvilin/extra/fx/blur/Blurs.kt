// Stand-in for the framework's blur filters: keep their settings and compute nothing.
package org.pelvilin.extra.fx.blur

import org.pelvilin.draw.Filter1to1
import org.pelvilin.math.Vector2

class BoxBlur : Filter1to1() {
    var window: Int by parameters
    var gain: Double by parameters
    var spread: Double by parameters

    init {
        window = 5
        gain = 1.0
        spread = 1.0
    }
}

class GaussianBloom : Filter1to1() {
    var shape: Double by parameters
    var window: Int by parameters
    var sigma: Double by parameters
    var gain: Double by parameters
    var noiseGain: Double by parameters
    var noiseSeed: Double by parameters
    var passes: Int by parameters
    var pregain: Double by parameters

    init {
        shape = 0.0
        window = 5
        sigma = 1.0
        gain = 1.0
        noiseGain = 0.0
        noiseSeed = 0.0
        passes = 1
        pregain = 1.0
    }
}

class HashBlur : Filter1to1() {
    var samples: Int by parameters
    var gain: Double by parameters
    var radius: Double by parameters
    var time: Double by parameters

    init {
        samples = 30
        gain = 1.0
        radius = 5.0
        time = 0.0
    }
}

class LaserBlur : Filter1to1() {
    var radius: Double by parameters
    var aberration: Double by parameters
    var amp0: Double by parameters
    var amp1: Double by parameters
    var center: Vector2 by parameters
    var exp: Double by parameters
    var phase: Double by parameters
    var passes: Int by parameters
    var vignette: Double by parameters
    var vignetteSize: Double by parameters

    init {
        radius = 0.1
        aberration = 0.0
        amp0 = 1.0
        amp1 = 1.0
        center = Vector2.ZERO
        exp = 1.0
        phase = 0.0
        passes = 1
        vignette = 0.0
        vignetteSize = 0.0
    }
}
