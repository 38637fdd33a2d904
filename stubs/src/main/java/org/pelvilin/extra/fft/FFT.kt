// Stand-in for the framework's FFT: a real 1D FFT handed to JTransforms, with per-band scaling of the last forward result.
package org.pelvilin.extra.fft

import org.jtransforms.fft.FloatFFT_1D
import kotlin.math.sqrt

/**
 * Holds the spectrum of the latest [forward] in JTransforms' packed layout (size must be even):
 * a[0] = Re 0, a[1] = Re n/2, a[2k] and a[2k+1] = Re and Im of band k.
 */
class FFT(val size: Int) {
    private val fft = FloatFFT_1D(size.toLong())
    private val spectrum = FloatArray(size)

    fun forward(input: FloatArray) {
        input.copyInto(spectrum, 0, 0, size)
        fft.realForward(spectrum)
    }

    /** Writes the signal of the (scaled) spectrum into [output]; the spectrum is kept. */
    fun inverse(output: FloatArray) {
        spectrum.copyInto(output)
        fft.realInverse(output, true)
    }

    /** Scales band [band] (0..size/2) by [factor]. */
    fun scaleBand(band: Int, factor: Float) {
        when (band) {
            0 -> spectrum[0] *= factor
            size / 2 -> spectrum[1] *= factor
            else -> {
                spectrum[2 * band] *= factor
                spectrum[2 * band + 1] *= factor
            }
        }
    }

    fun scaleAll(factor: Float) {
        for (i in spectrum.indices) spectrum[i] *= factor
    }

    /** Sum of the magnitudes of bands 0..size/2. */
    fun magnitudeSum(): Double {
        var sum = kotlin.math.abs(spectrum[0].toDouble()) + kotlin.math.abs(spectrum[1].toDouble())
        for (k in 1 until size / 2) {
            val re = spectrum[2 * k].toDouble()
            val im = spectrum[2 * k + 1].toDouble()
            sum += sqrt(re * re + im * im)
        }
        return sum
    }
}
