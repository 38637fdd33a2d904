/*
 * Composites two layers each frame: a checkerboard pattern from a post filter, with a red centred
 * circle drawn above it and combined through a Normal blend.
 */
package lab

import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.extra.compositor.compose
import org.pelvilin.extra.compositor.layer
import org.pelvilin.extra.compositor.post
import org.pelvilin.extra.compositor.draw
import org.pelvilin.extra.compositor.blend
import org.pelvilin.extra.fx.blend.Normal
import org.pelvilin.extra.fx.patterns.Checkers

fun main() = application {
     program {
         val c = compose {
             layer {
                 // The empty configuration keeps the Checkers defaults, so this layer holds only
                 // the pattern.
                 post(Checkers()) { }
             }
             layer  {
                draw {
                    drawer.fill = ColorRGBa.RED
                    drawer.circle(drawer.bounds.center, 100.0)
                }
                blend(Normal()) {
                    // Set on the Normal blend filter before it joins the circle layer to the
                    // checkers below.
                    clip = false
                }
             }
         }
         extend {
             // The composition is built once in compose and only redrawn here.
             c.draw(drawer)
         }
     }
}
