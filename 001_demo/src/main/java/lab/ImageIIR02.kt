/*
 * Each frame draws an animated ring into an offscreen target, passes that image through ImageIIR
 * into a second buffer, and draws the result to the screen, where a Post extension then sends the
 * frame through Kmeans(32).
 */
package lab

import lib.fx.Kmeans
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.colorBuffer
import org.pelvilin.draw.isolatedWithTarget
import org.pelvilin.draw.renderTarget
import org.pelvilin.extra.color.spaces.ColorOKHSVa
import org.pelvilin.extra.color.tools.shiftHue
import org.pelvilin.extra.fx.Post
import org.pelvilin.internal.Driver
import org.pelvilin.math.Polar
import kotlin.math.cos

fun main() = application {
    configure {
        width = 720
        height = 720
    }
    program {
        val iir = ImageIIR()
        val rt = renderTarget(width, height) {
            colorBuffer()
            depthBuffer()
        }
        val processed = colorBuffer(width, height)

        extend(Post()) {
            val km = Kmeans(32)
            post { input, output ->
                km.apply(input, output)
            }
        }
        extend {
            drawer.isolatedWithTarget(rt) {
                drawer.clear(ColorRGBa.BLACK)
                drawer.fill = ColorRGBa.BLACK
                drawer.strokeWeight = 10.0
                drawer.stroke = ColorRGBa.PINK.shiftHue<ColorOKHSVa>(seconds * 10.0)
                // The centre orbits 100 units from the middle, and the radius swings from 10 to
                // 210 because the cosine term spans 0 to 1.
                drawer.circle(drawer.bounds.center + Polar(seconds * 144.0, 100.0).cartesian, 10.0 + (cos(seconds) * 0.5+0.5) * 200.0)
            }
            // This sits between drawing into rt and reading its color buffer.
            Driver.instance.finish()
            // The time parameter advances at a tenth of real time, so it reads 0.5 after 5
            // seconds.
            iir.parameters["time"] = seconds * 0.1
            iir.apply(rt.colorBuffer(0), processed)

            drawer.image(processed)

        }
    }
}
