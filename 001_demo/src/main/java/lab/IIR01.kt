/*
 * Plots a square wave and its output through a recursive filter, redrawing both as point series
 * each frame. The input and filter are rebuilt every frame, so the curves never change. A cursor
 * moves across at 100 samples per second, and a crosshair and circle radius show the output at
 * that sample. Frames are recorded at 60 fps for 10 s.
 */
package lab

import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.extra.color.presets.PALE_TURQUOISE
import org.pelvilin.ffmpeg.ScreenRecorder
import lib.extensions.Camera2D

fun main() = application {
    configure {
        width = 1000
        height = 1000
    }

    program {

        val x = DoubleArray(1000)
        val y = DoubleArray(1000)
        extend(ScreenRecorder()) {
            frameRate = 60
            maximumDuration = 10.0
        }

        extend(Camera2D())
        extend {

            // -- create a square wave

            for (n in 0 until 1000) {
               // Period of 200 samples: n 0–99 gives 0, 100–199 gives 1.
               x[n] = if ((n % 200) < 100) {
                   0.0
                } else  {
                   1.0
                }
            }

            // -- create low pass

            val p = DoubleArray(10) { 0.1 }
            // q[0] weights y[n-1] by 0.25, and q[12], q[13] weight y[n-13], y[n-14] by -0.125. The
            // q entries sum to 0, and the ten 0.1 taps in p sum to 1, so a steady input of 1
            // settles at 1/(1-0) = 1.
            val q = doubleArrayOf(0.25, 0.0, 0.0,
                0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.0, 0.0,
                0.0, -0.125, -0.125)



            // -- filter it

            for (n in 0 until 1000) {
                // Must run in increasing n, because iir reads outputs already written for earlier
                // samples.
                y[n] = iir(p, q, x, y, n)
            }

            drawer.fill = ColorRGBa.YELLOW

            for (n in 0 until 1000) {
                // 100 px per unit, with screen y flipped, so an input of 1 plots 100 px above the
                // centre line.
                drawer.point(n * 1.0, height / 2.0 - x[n] * 100)
            }

            drawer.fill = ColorRGBa.WHITE
            for (n in 0 until 1000) {
                drawer.point(n * 1.0, height/2.0 - y[n] * 100)
            }

            // Wraps the cursor over the samples, e.g. 12.34 s gives 1234 % 1000 = 234.
            val at = (seconds * 100.0).toInt() % y.size
            drawer.fill = ColorRGBa.WHITE.opacify(0.5)
            drawer.stroke = ColorRGBa.PALE_TURQUOISE
            drawer.lineSegment(at * 1.0, 0.0, at * 1.0, height * 1.0)
            drawer.lineSegment(0.0, height / 2.0 - y[at] * 100, width * 1.0, height / 2.0 - y[at] * 100)
            drawer.stroke = null
            drawer.circle(drawer.bounds.center, 250.0 * y[at])
        }
    }
}

/**
 * Computes y[n] as Σ p[i]·x[n-i] + Σ q[i]·y[n-1-i]. Terms with a negative index are skipped, which
 * treats samples before 0 as zero.
 */
private fun iir(p: DoubleArray, q: DoubleArray, x: DoubleArray, y: DoubleArray, n: Int): Double {
    var signal = 0.0
    for (i in p.indices) {
        val j = n - i
        if (j >= 0) {
            signal += p[i] * x[n - i]
        }
    }
    for (i in q.indices) {
        val j = n - i - 1
        if (j >= 0) {
            // q[0] pairs with y[n-1], so the output being computed never feeds into itself.
            signal += q[i] * y[n - i - 1]
        }
    }
    return signal
}
