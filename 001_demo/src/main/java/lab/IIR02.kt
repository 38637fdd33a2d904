package lab

import lib.extensions.Camera2D
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.extra.color.presets.PALE_TURQUOISE
import org.pelvilin.ffmpeg.ScreenRecorder

/**
 *  x Input
 *  p Feedforward coefficients
 *  y Calculated output
 *  q Feedback coefficients
 *
 *   y(n) = sum(p(i)x(n-i)) + sum(q(i)y(n-i-1))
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
            // Samples before the start of the array count as zero.
            if (o >= 0) {
                sum += p[i] * x[o]
            }
        }

        // Feedback path (denominator coefficients - q)
        for (i in q.indices) {
            // The feedback index sits one step further back than the feedforward one, so q[0]
            // weights y[n-1]. Every y entry below offset must already be computed.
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
            val d = 0.009999999999999998
            val p = doubleArrayOf(d, d, d, d, d, d, d, d, d, d)            // feedforward coefficients
            // q[0] carries y[n-1] whole, and q[11] subtracts 0.05 of y[n-12]. A constant input of
            // 1 adds 10 * 0.01 = 0.1 per step, so its fixed point is 0.1 / 0.05 = 2.0.
            val q = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, -d * 5.0)   // feedback coefficients

            // Loop through the input array and apply the IIR formula for each value
            for (j in 0 until size) {
                // The order must be ascending. y[j] reads only y entries below j, which were
                // already rewritten this frame, so values from the previous frame are never used.
                y[j] = iir(p, q, x, y, j)
            }

            // Visualize as dots
            drawer.fill = ColorRGBa.YELLOW
            for(i in 0 until size) {
                // One unit of signal is drawn 100 pixels up from the vertical middle.
                drawer.point(i.toDouble(), height / 2.0 - x[i] * 100.0)
            }
            drawer.fill = ColorRGBa.WHITE
            for(i in 0 until size) {
                drawer.point(i.toDouble(), height / 2.0 - y[i] * 100.0)
            }

            // The index advances 100 samples per second, and mod keeps it inside y.
            val t = (seconds * 100.0).toInt().mod(y.size)
            drawer.fill = ColorRGBa.WHITE.opacify(0.5)
            drawer.stroke = ColorRGBa.PALE_TURQUOISE
            drawer.lineSegment(t * 1.0, 0.0, t * 1.0, 1.0 * height)
            drawer.lineSegment(0.0, height / 2.0 - y[t] * 100.0, 1.0 * width, height / 2.0 - y[t] * 100.0)

            drawer.stroke = null
            drawer.circle(drawer.bounds.center, 250 * y[t])
        }
    }
}
