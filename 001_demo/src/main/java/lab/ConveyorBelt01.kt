/*
 * Scatters points over the window, threads a closed Hobby curve through them, and moves 50
 * rectangles along it as a looping belt while recording.
 */
package lab

import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.isolated
import org.pelvilin.extra.noise.scatter
import org.pelvilin.extra.shapes.hobbycurve.hobbyCurve
import org.pelvilin.extra.shapes.rectify.rectified
import org.pelvilin.ffmpeg.ScreenRecorder
import org.pelvilin.ffmpeg.h264

fun main() = application {
    configure {
        width = 1080
        height = 1080
    }

    program {
        val pts = drawer.bounds.scatter(140.0)
        val c = hobbyCurve(pts, true)
        val r = c.rectified()

        extend(ScreenRecorder()) {
            contentScale = 1.0
            maximumDuration = 20.0
            h264 {
                constantRateFactor = 28
            }
        }

        extend {
            drawer.fill = null
            drawer.stroke = ColorRGBa.RED
            drawer.contour(c)

            // Offsets 0.02 apart span the whole loop (50 × 0.02 = 1.0) and advance 0.05 per
            // second, so one lap takes the recording's 20 s.
            for (i in 0 until 50) {
                drawer.isolated {
                    // -- compute pose for rectangle i
                    val p = r.pose((0.02 * i + seconds * 0.05).mod(1.0))

                    // isolated restores the model matrix afterwards, so each pose applies to one
                    // rectangle only.
                    drawer.model *= p
                    drawer.rectangle(-40.0, 0.0, 80.0, -160.0)
                }
            }
        }
    }
}
