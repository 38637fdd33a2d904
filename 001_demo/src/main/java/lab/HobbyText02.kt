/*
 * Samples points inside the glyphs of "TOXIC" and of "CHEMICALS", set at the same size and
 * baseline, and threads a Hobby curve through each Hilbert-ordered point set. Both curves are fed
 * to a ContourBlend. Each frame draws the blended contour with a mix value swinging over time,
 * overlays the CHEMICALS glyph outlines, and records the window.
 */
package lab

import kotlin.math.cos

import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.LineJoin
import org.pelvilin.draw.font.loadFace
import org.pelvilin.extra.noise.uniform
import org.pelvilin.extra.shapes.blend.ContourBlend
import org.pelvilin.extra.shapes.hobbycurve.hobbyCurve
import org.pelvilin.extra.shapes.ordering.hilbertOrder
import org.pelvilin.extra.shapes.text.shapesFromText
import org.pelvilin.ffmpeg.ScreenRecorder
import org.pelvilin.math.Vector2

fun main() = application {
    configure {
        width = 1280
        height = 1280
    }

    program {
        val face = loadFace("data/fonts/SourceSerif4-Bold.ttf")
        val shapes0 = shapesFromText(face, "TOXIC", 250.0,
            Vector2(120.0, 600.0)
        )
        val points0 = shapes0.flatMap { shape ->
            shape.uniform((shape.area * 0.01).toInt()).hilbertOrder()
        }

        val shapes1 = shapesFromText(face, "CHEMICALS", 250.0,
            Vector2(120.0, 600.0)
        )
        val points1 = shapes1.flatMap { shape ->
            shape.uniform((shape.area * 0.01).toInt()).hilbertOrder()
        }
        val c0 = hobbyCurve(points0)
        val c1 = hobbyCurve(points1)

        drawer.bounds.horizontal(0.5).contour

        val blend = ContourBlend(c0, c1, 0.5, 1.0)
        extend(ScreenRecorder())
        extend {
            drawer.clear(ColorRGBa.WHITE)
            drawer.lineJoin = LineJoin.ROUND
            // cos(seconds)·0.5+0.5 stays in 0..1: it is 1.0 at 0 s and 0.0 at π s, repeating about
            // every 6.28 s.
            drawer.contour(blend.mix { cos(seconds) * 0.5 + 0.5 })
            // With no fill, the CHEMICALS glyphs show only as stroked outlines over the blend.
            drawer.fill = null
            for (shape in shapes1) {
                drawer.shape(shape)
            }
        }
    }
}
