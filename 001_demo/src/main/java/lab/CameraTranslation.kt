/*
 * Draws a fixed centre circle plus a small circle at the last mouse position whose move event was
 * not propagation-cancelled.
 */
package lab

import lib.extensions.Camera2D
import org.pelvilin.application

fun main() {
    application {
        program {

            extend(Camera2D())
            var mp = mouse.position
            mouse.moved.listen {
                // A cancelled move event leaves `mp` at its previous position.
                if (!it.propagationCancelled) {
                    mp = it.position
                }
            }
            extend {
                drawer.circle(drawer.bounds.center, 100.0)
                drawer.circle(mp, 10.0)
            }
        }
    }
}
