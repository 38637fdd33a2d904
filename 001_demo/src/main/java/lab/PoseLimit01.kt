/*
 * Animates 20 green rectangles along a closed curve through points scattered in the window bounds.
 * Each frame samples the curve at phases a twentieth apart that advance 0.1 per second. It splits
 * each pose into t and r, passes t through smoothLimitRotation and draws with r combined with that
 * result.
 */
package lab

import lib.RedirectOut
import lib.poseParts
import lib.smoothLimitRotation
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.isolated
import org.pelvilin.extra.noise.scatter
import org.pelvilin.extra.shapes.hobbycurve.hobbyCurve
import org.pelvilin.extra.shapes.rectify.rectified

fun main() = application {
    configure {
        width = 720
        height = 720
    }

    program {
        extend(RedirectOut())

        val pts = drawer.bounds.scatter(100.0, 0.0, 200.0)
        val c = hobbyCurve(pts, true).rectified()

        extend {
            for (i in 0 until 20) {
                // With seconds at 0, i = 19 gives 0.95, so the 20 phases from 0.0 to 0.95 cover
                // the loop once.
                val x = seconds * 0.1 + i * 0.0500;

                // mod wraps a negative phase into [0, 1), e.g. -0.3 becomes 0.7.
                val (t, r) = c.poseParts(x.mod(1.0))
                val nr = t.smoothLimitRotation(3.0, 3.0)

                drawer.isolated {
                    model = r * t
                }

                drawer.isolated {
                    fill = ColorRGBa.GREEN
                    model = r * nr
                    drawer.rectangle(-10.0, -30.0, 20.0, 60.0)
                }

            }
        }
    }
}
