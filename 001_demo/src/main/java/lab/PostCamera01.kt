/*
 * Draws an inset rectangle and passes each frame through PostCamera inside a Post extension. The
 * camera transform is rebuilt every frame from time and the mouse, then inverted.
 */
package lab

import lib.fx.PostCamera
import org.pelvilin.application
import org.pelvilin.extra.fx.Post
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3
import org.pelvilin.math.transforms.transform
import kotlin.math.cos

fun main() = application {
    program {
        val postCamera = PostCamera()

        extend(Post()) {
            post { input, output ->
                postCamera.apply(input, output)
            }
        }

        extend {
            postCamera.transform = transform {
                rotate(Vector3.UNIT_Z, seconds*120.0)
                // The mouse is scaled into 0..1 of the window and shifted by 0.5, so the window
                // centre gives no offset.
                translate(mouse.position/drawer.bounds.dimensions - Vector2(0.5))
                scale(1.0+cos(seconds)*1.0)
            }.inversed

            drawer.rectangle(drawer.bounds.offsetEdges(-90.0))
        }
    }
}
