/*
 * Samples 512 evenly spaced points around a closed contour through scattered points, filters their
 * x and y coordinates through an FFT whose band gains change over time, and draws the rebuilt
 * closed contour in white while recording ten seconds.
 */
package lab

import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.extra.fft.FFT
import org.pelvilin.extra.noise.scatter
import org.pelvilin.ffmpeg.ScreenRecorder
import org.pelvilin.math.Vector2
import org.pelvilin.math.smoothstep
import org.pelvilin.math.transforms.buildTransform
import org.pelvilin.shape.ShapeContour
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

private fun toFloatArrays(points: List<Vector2>, x: FloatArray, y: FloatArray) {
    for ((index, point) in points.withIndex()) {
        x[index] = point.x.toFloat()
        y[index] = point.y.toFloat()
    }
}

private fun vectorsFromFloatArrays(x: FloatArray, y: FloatArray): List<Vector2> {
    return List(x.size) {
        Vector2(x[it].toDouble(), y[it].toDouble())
    }
}

/**
 * lp falls from 1 at t ≤ c − 0.1 to 0 at t ≥ c because its smoothstep edges are reversed; hp rises
 * from 0 at c to 1 at c + 0.1.
 */
private fun lp(t: Double, c: Double) = smoothstep(c, c - 0.1, t)
private fun hp(t: Double, c: Double) = smoothstep(c, c + 0.1, t)


fun main() = application {
    configure {
        width = 720
        height = 720
    }
    program {
        val n = 512
        val fft = FFT(n)

        val c = ShapeContour.fromPoints(drawer.bounds.scatter(50.0, 0.0, 30.0), true).transform(buildTransform {
            translate(-drawer.bounds.center)
        })

        val x = FloatArray(n)
        val y = FloatArray(n)

        val xr = FloatArray(n)
        val yr = FloatArray(n)

        extend(ScreenRecorder()) {
            maximumDuration = 10.0
        }

        extend {
            val f = 0.1 * mouse.position.x / width
            toFloatArrays(c.equidistantPositions(n).take(n), x, y)
            fft.forward(x)
            // Both cutoffs swing between 0.02 and 0.12, lpc over 10 s and hpc over 5 s; a band's
            // gain is the larger of the two curves, so it drops only where both are low.
            val lpc = 0.07 + cos((0.1 * seconds * PI * 2)) * 0.05
            val hpc = 0.07 + sin((0.2 * seconds * PI * 2)) * 0.05
            for (i in 0 until n / 2) {
                // t maps bands 0 to 255 onto 0 to 1; at 0 s lpc = 0.12, so band 0 (t = 0) gets lp
                // = 1 and keeps its full weight.
                val t = i.toDouble() / (n / 2 - 1).toDouble()
                val f = max(lp(t, lpc), hp(t, hpc))
                fft.scaleBand(i, f.toFloat())
            }
            fft.inverse(xr)

            fft.forward(y)
            for (i in 0 until n / 2) {
                val t = i.toDouble() / (n / 2 - 1).toDouble()
                val f = max(lp(t, lpc), hp(t, hpc))
                fft.scaleBand(i, f.toFloat())
            }
            fft.inverse(yr)
            val cr = ShapeContour.fromPoints(vectorsFromFloatArrays(xr, yr), true)
            val c2 = cr.transform(buildTransform {
                translate(drawer.bounds.center)
            })
            drawer.fill = null
            drawer.stroke = ColorRGBa.WHITE
            drawer.contour(c2)
        }
    }
}
