package lab

import lib.extensions.Camera2D
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.extra.color.presets.PALE_TURQUOISE
import org.pelvilin.ffmpeg.ScreenRecorder

/**
 * IIR filter
 * A simple IIR (Infinite Impulse Response) filter.
 *
 * params:
 *      p - fixed feedforward coefficients.
 *      q - fixed feedback coefficients.
 */

fun main() = application {
    configure { width = 1000; height = 1000 }

    /**
     * IIR (Infinite Impulse Response) filter function.
     *
     * @param p The feedforward coefficients.
     * @param q The feedback coefficients.
     * @param x The input array.
     * @param y The output array.
     * @param offset The current offset used to access previous values.
     * @return The computed value at the specified offset.
     */
    fun iir(p: DoubleArray, q: DoubleArray, x: DoubleArray, y: DoubleArray, offset: Int): Double {
        var sum = 0.0

        // Feedforward path (numerator coefficients - p)
        for (i in p.indices) {
            val o = offset - i
            if (o >= 0) {
                sum += p[i] * x[o]
            }
        }

        // Feedback path (denominator coefficients - q)
        for (i in q.indices) {
            // q[i] weights y[offset-i-1], so y entries below offset must be filled before this
            // call.
            val o = offset - i - 1
            if (o >= 0) {
                sum += q[i] * y[o]
            }
        }

        return sum
    }

    program {
        val size = 1000                 // the array size
        val x = DoubleArray(size)       // the array to store the input
        val y = DoubleArray(size)       // the array to store the output

        extend(ScreenRecorder()) {
            frameRate = 60
            maximumDuration = 10.0
        }
        extend(Camera2D())

        extend {
            for (i in 0 until size step 1) {
                x[i] = if (i.mod(200) < 100) 0.0 else 1.0 // Generate a periodic input
            }

            // Some parameters for the IIR filter
            val d = 0.09999999999999998
            // This weights the change x[n] - x[n-1], so a constant input adds nothing. Only the
            // edges every 100 samples feed the output.
            val p = doubleArrayOf(d, -d)            // feedforward coefficients
            // q[0] keeps y[n-1] and q[1] removes about 0.1 of y[n-2]. At the rising edge at 100:
            // y[100] = 0.1, y[101] = 0.1, y[102] = 0.1 - 0.01 = 0.09.
            val q = doubleArrayOf(1.0, -d)   // feedback coefficients

            // Loop through the input array and apply the IIR formula for each value
            for (j in 0 until size) {
                // Ascending order matters, since each y[j] reads the y entries just rewritten
                // below it.
                y[j] = iir(p, q, x, y, j)
            }

            // Visualize as dots
            drawer.fill = ColorRGBa.YELLOW
            for(i in 0 until size) {
                drawer.point(i.toDouble(), height / 2.0 - x[i] * 100.0)
            }
            drawer.fill = ColorRGBa.WHITE
            for(i in 0 until size) {
                drawer.point(i.toDouble(), height / 2.0 - y[i] * 100.0)
            }

            // The index advances 100 samples per second, wrapped to the array size.
            val t = (seconds * 100.0).toInt().mod(y.size)
            drawer.fill = ColorRGBa.WHITE.opacify(0.5)
            drawer.stroke = ColorRGBa.PALE_TURQUOISE
            drawer.lineSegment(t * 1.0, 0.0, t * 1.0, 1.0 * height)
            drawer.lineSegment(0.0, height / 2.0 - y[t] * 100.0, 1.0 * width, height / 2.0 - y[t] * 100.0)

            drawer.stroke = null
            // The radius follows the current output at 250 pixels per unit.
            drawer.circle(drawer.bounds.center, 250 * y[t])
        }
    }
}
