/*
 * Draws a gradient circle and post-processes each frame with two filters in sequence. `Post`
 * passes in the rendered frame as `input`, `HilbertDither` writes into the scratch buffer
 * `intermediate[0]`, and `BlitGlitch` reads that buffer into `output`. The dither scale follows
 * the mouse's horizontal position.
 */
package lab

import lib.extensions.Camera2D
import lib.fx.BlitGlitch
import lib.fx.HilbertDither
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.extra.fx.Post
import org.pelvilin.extra.shadestyles.linearGradient

fun main() {
    application {
        program {
            val bd = HilbertDither()
            val bg = BlitGlitch()
            // `fade` and `levels` are set once, while `scale` is updated inside the post step on
            // every frame.
            bd.fade = 1.0
            bd.levels = 2


            extend(Post()) {
                post { input, output ->
                    bd.scale = mouse.position.x / width
                    bd.apply(input, intermediate[0])
                    bg.apply(intermediate[0], output)
                }
            }

            extend(Camera2D())
            extend {
                drawer.shadeStyle = linearGradient(ColorRGBa.PINK, ColorRGBa.BLACK)
                drawer.circle(drawer.bounds.center, 100.0)
            }
        }
    }
}
