/*
 * Each frame draws a pink radial gradient circle, a white diagonal line and a line of text into an
 * offscreen float target. It then runs that image through a chain of effects: DCT into `coeffs`,
 * `DCTQuantizer` into `coeffsGlitched`, and IDCT into `reconstructed`. Each stage reads the buffer
 * the previous one wrote, so the stages must run in this order. The three buffers are allocated
 * once and reused every frame. Only the final reconstruction is drawn to the screen.
 */
package lab

import lib.extensions.Camera2D
import lib.fx.DCT
import lib.fx.DCTQuantizer
import lib.fx.IDCT
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.ColorType
import org.pelvilin.draw.colorBuffer
import org.pelvilin.draw.createEquivalent
import org.pelvilin.draw.isolatedWithTarget
import org.pelvilin.draw.loadFont
import org.pelvilin.draw.renderTarget
import org.pelvilin.extra.shadestyles.radialGradient
import org.pelvilin.internal.Driver

fun main() {
    application {
        configure {
            width = 1280
            height = 720
        }
        program {
            val dct = DCT()
            val idct = IDCT()
            val bd = DCTQuantizer()
            val rt = renderTarget(width,height) {
                // FLOAT32 stores full float values rather than 8-bit channels, which matches the
                // float coefficient buffers it feeds.
                colorBuffer(type = ColorType.FLOAT32)
                depthBuffer()
            }
            val coeffs = colorBuffer(width, height, type=ColorType.FLOAT32)
            // `createEquivalent` copies the size and type of `coeffs`, so all three buffers are
            // 1280x720 FLOAT32 like the render target.
            val coeffsGlitched = coeffs.createEquivalent()
            val reconstructed = coeffs.createEquivalent()


            extend(Camera2D())
            extend {

                drawer.isolatedWithTarget(rt) {
                    drawer.clear(ColorRGBa.BLACK)
                    drawer.shadeStyle = radialGradient(ColorRGBa.PINK, ColorRGBa.BLACK)
                    drawer.circle(drawer.bounds.center, 400.0)
                    drawer.stroke = ColorRGBa.WHITE
                    // The line runs from the top-left corner to (720, 720), which on a 720-high
                    // window ends on the bottom edge.
                    drawer.lineSegment(0.0, 0.0, 720.0, 720.0)
                    // Clearing the shade style makes the text use the plain black fill instead of
                    // the gradient.
                    drawer.shadeStyle = null
                    drawer.fill = ColorRGBa.BLACK
                    drawer.fontMap = loadFont("demos/markov-chant/assets/fonts/SabbathBlack-Heavy Heavy.ttf", 32.0)
                    drawer.text("IK HAAT GLITCH", width / 2.0 - 100, height / 2.0)
                }

                bd.blend = 1.0

                Driver.instance.finish()
                // Resets drawer state changed during the frame before `reconstructed` is drawn.
                drawer.defaults()

                Driver.instance.finish()
                dct.apply(rt.colorBuffer(0), coeffs)
                Driver.instance.finish()
                bd.apply(coeffs, coeffsGlitched)
                idct.apply(coeffsGlitched, reconstructed)


                Driver.instance.finish()

                // `rt` is never drawn directly, so the original scene only appears after passing
                // through the DCT chain.
                drawer.image(reconstructed)
            }
        }
    }
}
