/*
 * Draws a pink-to-black radial gradient circle under a Camera2D view and passes each frame through
 * BlitGlitch.
 */
package lab

import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.extra.fx.Post
import org.pelvilin.extra.shadestyles.radialGradient
import lib.extensions.Camera2D
import lib.fx.BlitGlitch

fun main() = application {
    program {

        // Made once and reused for every frame, instead of being built inside the post lambda.
        val bd = BlitGlitch()

        extend(Post()) {
            post { i,o ->
                bd.apply(i, o)
            }
        }
        extend(Camera2D())

        extend {
            drawer.shadeStyle = radialGradient(ColorRGBa.PINK, ColorRGBa.BLACK)
            drawer.circle(drawer.bounds.center, 100.0)
        }
    }
}
