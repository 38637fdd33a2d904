/*
 * Draws two random smooth open curves blended into each other, with a blend amount that pulses
 * along the curve over time, while recording the window. Each curve is rectified, and its segment
 * boundaries are mapped to rectified parameters. Each curve is then cut at the other's mapped
 * boundaries and rebuilt, so both carry split points from both curves. The rebuilt pair is
 * rectified once more and mixed every frame.
 */
package lab

import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.extra.noise.scatter
import org.pelvilin.extra.shapes.blend.mix
import org.pelvilin.extra.shapes.hobbycurve.hobbyCurve
import org.pelvilin.extra.shapes.rectify.rectified
import org.pelvilin.extra.shapes.utilities.fromContours
import org.pelvilin.ffmpeg.ScreenRecorder
import org.pelvilin.math.smoothstep
import org.pelvilin.shape.ShapeContour

fun main() = application {
    configure {
        width = 720
        height = 720
    }
    program {

        val c0 = hobbyCurve(drawer.bounds.scatter(60.0), false)
        val c1 = hobbyCurve(drawer.bounds.scatter(20.0), false)

        val r0 = c0.rectified()
        val r1 = c1.rectified()

        // Evenly spaced parameters at each segment boundary, ends included: with 5 segments this
        // gives 0.0, 0.2, 0.4, 0.6, 0.8 and 1.0.
        val t0s = (0 until c0.segments.size + 1).map { it.toDouble()/c0.segments.size }
        val t1s = (0 until c1.segments.size + 1).map { it.toDouble()/c1.segments.size }

        // Converts each boundary parameter into the rectified contour's parameterization, so the
        // split points below line up with those positions.
        val rt0s = t0s.map { r0.inverseRectify(it)}
        val rt1s = t1s.map { r1.inverseRectify(it)}

        val a = ShapeContour.fromContours(r0.splitAt(rt1s), false)
        val b = ShapeContour.fromContours(r1.splitAt(rt0s), false)

        val ra = a.rectified()
        val rb = b.rectified()

        fun ShapeContour.mixWith(other: ShapeContour, factor: Double) : ShapeContour {
            val segs = segments.zip(other.segments).map {
                it.first * (1.0 - factor) + it.second * factor
            }
            return ShapeContour.fromSegments(segs, false)
        }

        extend(ScreenRecorder()) {
            // The pulse below repeats every 10 seconds because seconds is scaled by 0.10, so the
            // recording covers one full cycle.
            maximumDuration = 10.0
        }

        extend {
            // rises over the start of each unit interval, falls off between 0.7 and 0.8
            fun pulse(t: Double) : Double = smoothstep(0.0, 0.3, t.mod(1.0)) * smoothstep(0.8, 0.7, t.mod(1.0))

            drawer.stroke = ColorRGBa.WHITE
            val m = ra.mix(rb) {
               // The factor varies along the contour with it: at 0 seconds, it = 0 gives pulse(0)
               // = 0 and factor 1, while it = 1 gives pulse(0.5) = 1 and factor 0.
               1.0 -  pulse(seconds * 0.10 + it*.5)
            }
            drawer.contour(m)
        }
    }
}
