/*
 * Draws fixed low, band and high envelopes straight from smoothstep calls with four band edges.
 * Samples are taken every 8 pixels across the width. The red, green and blue curves show the
 * single responses, and the white curve plots their sum.
 */
package lab

import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.math.Vector4
import org.pelvilin.math.smoothstep
import org.pelvilin.shape.contour

fun main() = application {
    program {
        extend {
            // Edges as fractions of the width: x and y bound the band's rise, and z and w bound
            // its fall.
            val band = Vector4(0.1, 0.1, 0.8, 0.9)
            drawer.stroke = ColorRGBa.RED
            drawer.contour(contour {
                for (i in 0 until width step 8) {
                    val gain = smoothstep(band.x, 0.0, i / width.toDouble())
                    moveOrLineTo(i.toDouble(), height / 2.0 - gain * 100.0)
                }
            })

            drawer.stroke = ColorRGBa.GREEN
            drawer.contour(contour {
                for (i in 0 until width step 8) {
                    // The band response is the product of a rising ramp (x to y) and a falling
                    // ramp (w to z), so it is non-zero only between the outer edges.
                    val gain = smoothstep(band.x, band.y, i / width.toDouble()) *
                            smoothstep(band.w, band.z, i / width.toDouble())
                    moveOrLineTo(i.toDouble(), height / 2.0 - gain * 100.0)
                }
            })

            drawer.stroke = ColorRGBa.BLUE
            drawer.contour(contour {
                for (i in 0 until width step 8) {
                    val gain = smoothstep(band.w, 1.0, i / width.toDouble())

                    moveOrLineTo(i.toDouble(), height / 2.0 - gain * 100.0)
                }
            })

            drawer.stroke = ColorRGBa.WHITE
            drawer.contour(contour {
                for (i in 0 until width step 8) {
                    val gain0 = smoothstep(band.x, 0.0, i / width.toDouble())
                    val gain1 = smoothstep(band.x, band.y, i / width.toDouble()) *
                           smoothstep(band.w, band.z, i / width.toDouble())
                    val gain2 =  smoothstep(band.w, 1.0, i / width.toDouble())
                    // The sum is unweighted, so overlapping responses can rise above 1.
                    val gain = gain0 + gain1 + gain2
                    moveOrLineTo(i.toDouble(), height / 2.0 - gain * 100.0)
                }
            })
        }
    }
}
