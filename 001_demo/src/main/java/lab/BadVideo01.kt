/*
 * Draws a circle on a pink background each frame and passes the frame through a BadVideo
 * post-processing filter driven by elapsed time.
 */
package lab

import lib.fx.BadVideo
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.extra.fx.Post

fun main() = application {
    configure {
        width = 1280
        height = 720
    }

    program {
        extend(Post()) {
            val badVideo = BadVideo()
            post { input, output ->
                badVideo.iFrame = seconds * 100.0
                badVideo.apply(input, output)
            }
        }

        extend {
            drawer.clear(ColorRGBa.PINK)
            drawer.circle(drawer.bounds.center, 100.0)
        }
    }
}
