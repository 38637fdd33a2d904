/*
 * Plots a low, band and high filter envelope across the window width, with the mouse setting how
 * steep the edges are. env3 builds inner edges q from the band edges and the slope, then forms the
 * three smoothstep responses. env weights them with a gain vector. Each frame draws the three
 * single responses and one weighted mix as polylines.
 */
package lab

import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3
import org.pelvilin.math.mix
import org.pelvilin.math.smoothstep
import org.pelvilin.shape.contour

/**
 * Component-wise mix: x and y each use their own factor instead of one shared scalar.
 */
fun Vector2.mix(other: Vector2, factor: Vector2): Vector2 {
    return Vector2(
        mix(x, other.x, factor.x),
        mix(y, other.y, factor.y)
    )
}

// Low, band and high envelope responses at x for the given band edges and slopes
fun env3(band: Vector2, slope: Vector2, x: Double): Vector3 {
    // q.x = band.x * slope.x and q.y = 1 + (band.y - 1) * slope.y. For example, band (0.13, 0.66)
    // with slope (0.5, 0.5) gives q = (0.065, 0.83).
    val q = Vector2(0.0, 1.0).mix(band, slope)

    return Vector3(
        smoothstep(band.x, q.x, x),
        smoothstep(q.x, band.x, x) * smoothstep(q.y, band.y, x),
        smoothstep(band.y, q.y, x)
    )
}

fun env(band: Vector2, gain: Vector3, slope: Vector2, x: Double): Double {
    // The dot product sums the three responses, each scaled by its gain weight.
    return env3(band, slope, x).dot(gain)
}

fun main() = application {
    program {
        extend {
            val band = Vector2(0.13, 0.66)
            // Mouse position over the window size, so each component is between 0 and 1 while the
            // mouse is inside the window.
            val slope = mouse.position/drawer.bounds.dimensions
            drawer.stroke = ColorRGBa.RED
            drawer.contour(contour {
                for (i in 0 until width step 2) {
                    val gain = env(band,
                        Vector3(1.0, 0.0, 0.0), slope, i / width.toDouble())
                    // A gain of 1 draws 100 pixels above the vertical centre, and 0 draws on the
                    // centre line.
                    moveOrLineTo(i.toDouble(), height / 2.0 - gain * 100.0)
                }
            })

            drawer.stroke = ColorRGBa.GREEN
            drawer.contour(contour {
                for (i in 0 until width step 2) {
                    val gain = env(band,
                        Vector3(0.0, 1.0, 0.0), slope, i / width.toDouble())
                    moveOrLineTo(i.toDouble(), height / 2.0 - gain * 100.0)
                }
            })

            drawer.stroke = ColorRGBa.BLUE
            drawer.contour(contour {
                for (i in 0 until width step 2) {
                    val gain = env(band,
                        Vector3(0.0, 0.0, 1.0), slope, i / width.toDouble())
                    moveOrLineTo(i.toDouble(), height / 2.0 - gain * 100.0)
                }
            })

            drawer.stroke = ColorRGBa.WHITE
            drawer.contour(contour {
                for (i in 0 until width step 2) {
                    val gain = env(band,
                        Vector3(1.0, 1.4, -0.3), slope, i / width.toDouble())
                    moveOrLineTo(i.toDouble(), height / 2.0 - gain * 100.0)
                }
            })
        }
    }
}
