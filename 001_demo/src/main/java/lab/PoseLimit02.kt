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
import kotlin.math.sign

fun main() = application {
    configure {
        width = 720
        height = 720
    }

    program {
        extend(RedirectOut())

        val pts = drawer.bounds.scatter(100.0, 0.0, 200.0)
        // Rectified so that equal parameter steps cover equal arc length, keeping the twenty
        // copies evenly spaced around the circle.
        val c = Circle(drawer.bounds.center, 200.0).contour.rectified()

        extend {
            for (i in 0 until 20) {
                val x = seconds * 0.1 + i * 0.0500;

                val period = 1.0; val phase = x % period; val (t, r) = c.poseParts(phase + if (phase != 0.0 && phase.sign != period.sign) period else 0.0)
                // x2 and x3 repeat x, so pose and position sample the same point as poseParts and
                // can be compared against it.
                val x2 = seconds * 0.1 + i * 0.0500;

                // Same wrap into [0, 1) as above.
                val period2 = 1.0; val phase2 = x2 % period2; val p = c.pose(phase2 + if (phase2 != 0.0 && phase2.sign != period2.sign) period2 else 0.0)

                val x3 = seconds * 0.1 + i * 0.0500;

                val period3 = 1.0; val phase3 = x3 % period3; val pos = c.position(phase3 + if (phase3 != 0.0 && phase3.sign != period3.sign) period3 else 0.0)
                val nr = t.smoothLimitRotation(3.0, 3.0)

                drawer.isolated {
                    model = r * t
                }

                drawer.isolated {
                    fill = ColorRGBa.RED
                    model = p
                    drawer.rectangle(-10.0, -30.0, 20.0, 60.0)
                }

                drawer.circle(pos, 10.0)
            }
        }
    }
}
