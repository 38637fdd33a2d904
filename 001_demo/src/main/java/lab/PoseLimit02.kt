/*
 * Moves 20 red rectangles and 20 small circles around a circle of radius 200 centred in the
 * window. The phases are spaced a twentieth of the contour apart and advance 0.1 per second, so
 * each one completes a lap in 10 seconds. The contour's pose gives each rectangle its model
 * transform, and its position places each circle.
 */
package lab

import lib.RedirectOut
import lib.poseParts
import lib.smoothLimitRotation
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.isolated
import org.pelvilin.extra.noise.scatter
import org.pelvilin.extra.shapes.rectify.rectified
import org.pelvilin.shape.Circle

fun main() = application {
    configure {
        width = 720
        height = 720
    }

    program {
        extend(RedirectOut())

        val pts = drawer.bounds.scatter(100.0, 0.0, 200.0)
        val c = Circle(drawer.bounds.center, 200.0).contour.rectified()

        extend {
            for (i in 0 until 20) {
                val x = seconds * 0.1 + i * 0.0500;

                val (t, r) = c.poseParts(x.mod(1.0))
                val x2 = seconds * 0.1 + i * 0.0500;

                val p = c.pose(x2.mod(1.0))

                val x3 = seconds * 0.1 + i * 0.0500;

                val pos = c.position(x3.mod(1.0))
                val nr = t.smoothLimitRotation(3.0, 3.0)

                drawer.isolated {
                    model = r * t
                }

                drawer.isolated {
                    fill = ColorRGBa.RED
                    model = p
                    // Drawn from -10, -30 with a size of 20 by 60, the rectangle is centred on the
                    // pose's origin.
                    drawer.rectangle(-10.0, -30.0, 20.0, 60.0)
                }

                drawer.circle(pos, 10.0)
            }
        }
    }
}
