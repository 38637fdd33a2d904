/*
 * Splits a 1000x1000 window into a 5x5 grid of 200-pixel tiles, each drawing the same sphere
 * through its own camera. The clip rectangle only masks the output, so at `offset` 0 every tile
 * shows its slice of one identical full-window view. As the time-driven `offset` rises, field of
 * view widens, each tile's projection shifts, and each tile's clock is staggered, so the tiles
 * drift apart into separate images.
 */
package lab

import org.pelvilin.application
import org.pelvilin.draw.DepthTestPass
import org.pelvilin.draw.DrawPrimitive
import org.pelvilin.draw.isolated
import org.pelvilin.draw.shadeStyle
import org.pelvilin.draw.TransformTarget
import org.pelvilin.extra.meshgenerators.sphereMesh
import org.pelvilin.math.Vector3
import org.pelvilin.math.smoothstep
import org.pelvilin.math.transforms.buildTransform
import org.pelvilin.shape.Rectangle
import kotlin.math.cos
import kotlin.math.sin

fun main() = application {
    configure {
        width = 1000
        height = 1000
    }
    program {
        val sphere = sphereMesh(6,6)
        extend {
            drawer.depthTestPass = DepthTestPass.LESS_OR_EQUAL
            drawer.depthWrite = true
            // The sine has a 10-second period mapped to 0..1, and smoothstep keeps offset at 0
            // below 0.1. For example, at seconds = 2.5 the sine is about 1, giving offset 1.
            val offset = smoothstep(0.1, 1.0, sin(seconds * 3.1415 * 2.0 * 0.1)*0.5+0.5)
            for (j in 0 until 5) {
                for (i in 0 until 5) {
                    drawer.isolated {
                        drawer.drawStyle.clip = Rectangle(i*200.0, j*200.0, 200.0, 200.0)
                        // Field of view goes from 15 degrees at offset 0 to 75 at offset 1, and
                        // aspect 1 matches the square window.
                        drawer.perspective(15.0 + offset * 60.0, 1.0, 1.0, 100.0)

                        val fix = buildTransform {
                            // i = 0 gives u = -0.8 and i = 4 gives u = 0.8; v is negated below so
                            // that j = 0 shifts up.
                            val u = 2.0 * (i - 2.0)/5.0
                            val v = 2.0 * (j - 2.0)/5.0
                            translate(u * offset, -v * offset, 0.0)

                        }
                        // Premultiplying applies the shift after projection, sliding the tile's
                        // image in clip space.
                        drawer.projection = fix * drawer.projection
                        // Tile index 0..24 divided by 24 spans -0.5..0.5, so at offset 1 tiles are
                        // staggered by up to ±2 seconds.
                        val t = seconds + ((j * 5.0 + i) / 24.0 - 0.5) * offset * 4.0
                        drawer.rotate(Vector3.UNIT_Z, t * 36.0, TransformTarget.VIEW)
                        drawer.translate(0.0, 0.0, -3.0)
                        // Moves the view on a radius-1 circle with a 10-second period, on top of
                        // the model's -3 z offset.
                        drawer.translate(cos(t * 3.1415 * 2.0 * 0.1)*1.0, sin(t * 3.1415 * 2.0 * 0.1)*1.0, -3.0, TransformTarget.VIEW)

                        drawer.shadeStyle = shadeStyle {
                            // Colours by view normal, darkens faces pointing away, and adds
                            // stripes along position y with period 0.2.
                            fragmentTransform = """
                                x_fill.rgb = v_viewNormal.xyz * 0.5 + 0.5;
                                x_fill.rgb *= max(0.0, v_viewNormal.z);
                                x_fill.rgb *= cos(va_position.y*3.1415*10.0)*0.5+0.5;
                            """.trimIndent()
                        }
                        drawer.vertexBuffer(sphere, DrawPrimitive.TRIANGLES)
                    }
                }
            }
        }
    }
}
