/*
 * Each frame, packs the control points of a subdivided, origin-centered rectangle contour into x
 * and y arrays, filters each through an FFT whose lowest 16 bands are damped more as the mouse
 * moves right, and rebuilds and draws the contour from the inverse results.
 */
package lab

import lib.subdivide
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.extra.fft.FFT
import org.pelvilin.math.Vector2
import org.pelvilin.math.transforms.buildTransform
import org.pelvilin.shape.Segment2D
import org.pelvilin.shape.ShapeContour
import kotlin.math.exp

/**
 * Segment i fills slots pad+3i to pad+3i+2 with its start and two controls; its end is the next
 * segment's start, so only the last end is written, which needs pad + 3·segments + 1 slots.
 */
private fun toFloatArrays(shape: ShapeContour, pad: Int, x: FloatArray, y: FloatArray) {
    for ((index, segment) in shape.segments.withIndex()) {
        x[pad + index * 3 + 0] = segment.cubic.start.x.toFloat()
        x[pad + index * 3 + 1] = segment.cubic.control[0].x.toFloat()
        x[pad + index * 3 + 2] = segment.cubic.control[1].x.toFloat()

        y[pad + index * 3 + 0] = segment.cubic.start.y.toFloat()
        y[pad + index * 3 + 1] = segment.cubic.control[0].y.toFloat()
        y[pad + index * 3 + 2] = segment.cubic.control[1].y.toFloat()
    }
    x[pad + shape.segments.lastIndex * 3 + 3] = shape.segments.last().end.x.toFloat()
    y[pad + shape.segments.lastIndex * 3 + 3] = shape.segments.last().end.y.toFloat()
}

private fun segmentsFromFloatArrays(pad: Int, x: FloatArray, y: FloatArray): List<Segment2D> {
    // The count comes from the array size, not the contour: 64 / 4 = 16 segments, and with pad 8
    // the last one reads slots 53 to 56; neighbours share a slot, which keeps the contour
    // connected.
    val n = x.size / 4
    return List(n) {
        Segment2D(
            Vector2(x[0 + pad + it * 3].toDouble(), y[0 + pad + it * 3].toDouble()),
            Vector2(x[0 + pad + it * 3 + 1].toDouble(), y[0 + pad + it * 3 + 1].toDouble()),
            Vector2(x[0 + pad + it * 3 + 2].toDouble(), y[0 + pad + it * 3 + 2].toDouble()),
            Vector2(x[0 + pad + it * 3 + 3].toDouble(), y[0 + pad + it * 3 + 3].toDouble())
        )
    }
}


fun main() =
    application {
        program {
            val fft = FFT(64)
            val pad = 8

            val c = drawer.bounds.offsetEdges(-100.0).contour().subdivide().subdivide().transform(buildTransform {
                translate(-drawer.bounds.center)
            })

            val k = 64

            val x = FloatArray(k)
            val y = FloatArray(k)

            val xr = FloatArray(k)
            val yr = FloatArray(k)

            extend {

                // f runs from 0 at the left edge, where every factor is 1, to 4 at the right; with
                // f = 2, band 1 is scaled by exp(-2) ≈ 0.14, while band 0 always keeps factor 1.
                val f = 4.0* mouse.position.x/width

                toFloatArrays(c, pad, x, y)

                fft.forward(x)
                for (i in 0 until 16) {
                    fft.scaleBand(i, exp(-i * f).toFloat())
                }

                fft.inverse(xr)

                fft.forward(y)
                for (i in 0 until 16) {
                    fft.scaleBand(i, exp(-i * f).toFloat())
                }
                fft.inverse(yr)

                val c2 = ShapeContour.fromSegments(segmentsFromFloatArrays(pad, xr, yr), false).transform(buildTransform {
                    translate(drawer.bounds.center)
                })

                drawer.stroke = ColorRGBa.RED
                drawer.contour(c2)
            }
        }
    }
