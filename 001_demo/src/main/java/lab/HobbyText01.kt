/*
 * Each frame lays out "Chemicals" in five rows 200 px apart and samples points inside every glyph,
 * more densely on each lower row. It orders the points along a Hilbert curve and draws a Hobby
 * curve through them, both on screen and into a composition. That composition is saved as a
 * timestamped SVG, then the thread pauses.
 */
package lab

import java.io.File

import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.font.loadFace
import org.pelvilin.extra.composition.drawComposition
import org.pelvilin.extra.noise.uniform
import org.pelvilin.extra.shapes.hobbycurve.hobbyCurve
import org.pelvilin.extra.shapes.ordering.hilbertOrder
import org.pelvilin.extra.shapes.text.shapesFromText
import org.pelvilin.extra.svg.saveToFile
import org.pelvilin.math.Vector2

fun main() = application {
    configure {
        width = 1280
        height = 1280
    }

    program {
        val face = loadFace("data/fonts/Satoshi-Bold.otf")
        extend {
            drawer.clear(ColorRGBa.WHITE)
            val c = drawComposition {
                repeat(5) { i ->
                    val shapes = shapesFromText(face, "Chemicals", 280.0,
                        Vector2(120.0, (200 + i * 200.0))
                    )
                    val points = shapes.flatMap { shape ->
                        shape.uniform((shape.area * 0.005 * (i+1.0)).toInt()).hilbertOrder()
                    }
                    drawer.contour(hobbyCurve(points))
                    // Only this call inside the composition builder ends up in the SVG; the drawer
                    // call above only draws on screen.
                    contour(hobbyCurve(points))
                }
            }
            c.saveToFile(File("chemicals-${System.currentTimeMillis()}.svg"))

            // Every frame writes a new file, so this pause keeps it to roughly one SVG per second.
            Thread.sleep(1000)
        }
    }
}
