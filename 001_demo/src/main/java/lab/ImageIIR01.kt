/*
 * Draws a moving, hue-shifting circle offscreen each frame, then runs it through ImageIIR, whose
 * ring buffers and frame counter persist in the single iir instance across frames.
 */
package lab

import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.colorBuffer
import org.pelvilin.draw.isolatedWithTarget
import org.pelvilin.draw.renderTarget
import org.pelvilin.extra.color.spaces.ColorOKHSVa
import org.pelvilin.extra.color.tools.shiftHue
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

        // Filter target; its size sets feedForward's layers, while rt's sets feedBack's, both 720
        // here.
        val processed = colorBuffer(width, height)

        extend {
            drawer.isolatedWithTarget(rt) {
                drawer.clear(ColorRGBa.BLACK)
                drawer.fill = ColorRGBa.PINK.shiftHue<ColorOKHSVa>(seconds * 10.0)
                drawer.stroke = null
                // Radius swings from 100 (cos = -1) to 300 (cos = 1).
                drawer.circle(drawer.bounds.center + Polar(seconds*144.0, 100.0).cartesian, 100.0+(cos(seconds)*0.5+0.5)*200.0)
            }
            // Lets the circle drawing finish before the filter copies rt.
            Driver.instance.finish()
            iir.apply(rt.colorBuffer(0), processed)
            drawer.image(processed)
        }
    }
}
