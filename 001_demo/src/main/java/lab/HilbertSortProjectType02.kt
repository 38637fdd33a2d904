/*
 * Samples 40 points on a loaded mesh surface, orders them along a 3D Hilbert curve, scales them
 * and fits an arc-length-rectified Hobby curve through them. Each frame turns the scene, takes a
 * moving window of that curve, projects it to a screen-space contour and writes a shuffled list of
 * chemical names along it in cycling colours. A screen recorder captures up to 20 seconds.
 */
package lab

import java.io.File
import kotlin.random.Random
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.color.rgb
import org.pelvilin.draw.isolated
import org.pelvilin.draw.loadFont
import org.pelvilin.extra.camera.Orbital
import org.pelvilin.extra.color.spaces.ColorOKHSVa
import org.pelvilin.extra.color.tools.saturate
import org.pelvilin.extra.color.tools.shiftHue
import org.pelvilin.extra.mesh.noise.uniform
import org.pelvilin.extra.objloader.loadOBJMeshData
import org.pelvilin.extra.shapes.hobbycurve.hobbyCurve
import org.pelvilin.extra.shapes.ordering.Axis3DPermutation
import org.pelvilin.extra.shapes.ordering.hilbertOrder
import org.pelvilin.extra.shapes.path3d.projectToContour
import org.pelvilin.extra.shapes.rectify.rectified
import org.pelvilin.ffmpeg.ScreenRecorder
import org.pelvilin.math.Vector3
import unnamed.CFontImageMapDrawer

fun main() = application {
    configure {
        width = 800
        height = 800
    }

    program {
        val meshData = loadOBJMeshData(File("demos/markov-chant/assets/3d/average_female.obj")).toMeshData()
        // The range holds only 0, so there is one point set, seeded with 0, and the sampled points
        // repeat across runs.
        val points = (0 until 1).map { meshData.uniform(40, Random(it)) }

        val curves = points.map {
            // The axis permutation comes from the default random source, so the visiting order can
            // differ between runs; scaling by 200 happens before fitting the curve.
            hobbyCurve(it.hilbertOrder(order = Axis3DPermutation.entries.random(), bits = 10).map { it * 200.0 }, true).rectified()
        }

        val cfid = CFontImageMapDrawer()
        val toxicChemicals = listOf(
            "Mercury",
            "Lead",
            "Arsenic",
            "Cadmium",
            "Chlorine",
            "Cyanide",
            "Ammonia",
            "Benzene",
            "Formaldehyde",
            "Carbon Tetrachloride"
        )

        val repeated = ((0 until 10).flatMap { toxicChemicals }).shuffled()
        // One shuffled string per curve, 100 names (10 copies of 10), looked up by curve index in
        // the draw loop.
        val texts = curves.map {
            ((0 until 10).flatMap { toxicChemicals }).shuffled().joinToString(", ")
        }
        val text = repeated.joinToString(", ")

        extend(ScreenRecorder()) {
            maximumDuration = 20.0
        }

        extend(Orbital()) {
            fov = 12.5
            far = 4000.0

        }

        extend {
            drawer.clear(ColorRGBa.WHITE)
            drawer.lookAt(Vector3(0.0, 170.0, -1200.0), Vector3(0.0, 170.0, 0.0))
            // 360 / 20 degrees per second gives one full turn every 20 seconds.
            drawer.rotate(Vector3.UNIT_Y, seconds * 360.0 / 20.0)
            drawer.strokeWeight = 10.0

            curves.forEachIndexed { index, curve ->
                val speed = -1.0 / curve.path.length * 30.0
                val count = curves.size.toDouble()
                val dur = 2.0
                val offset = index / count + seconds * speed
                drawer.stroke = ColorRGBa.RED.shiftHue<ColorOKHSVa>(5.0 * index).saturate<ColorOKHSVa>(0.5)
                val path = curve.sub(offset, offset + dur / count)

                drawer.isolated {
                    // Projects with the current model-view so the text follows the rotated 3D path
                    // on screen.
                    val c = path.projectToContour(drawer.projection, drawer.view * drawer.model, width, height)
                    drawer.defaults()
                    drawer.fontMap = loadFont("data/fonts/Satoshi-Bold.otf", 16.0)
                    drawer.stroke = ColorRGBa.WHITE
                    drawer.strokeWeight = 5.0
                    drawer.fill = ColorRGBa.BLACK
                    val tokens = texts[index].split(", ")
                    println(tokens)
                    var t = 0.0
                    val tp = c.rectified(0.001)
                    // Token colours cycle by index mod 5, so token 7 gets the third colour.
                    val colors = listOf(rgb("008475"), rgb("e45c4d"), rgb("1c85ff"), rgb("f5d475"), rgb("8631a7"))
                    // each token continues where the previous one ended on the contour
                    tokens.forEachIndexed { tokenIndex, token ->
                        drawer.fill = colors[tokenIndex.mod(colors.size)]
                        t = cfid.drawTextOnPath(tp, drawer.context, drawer.drawStyle, token, t).cursorT[0]
                    }
                }
            }

        }

    }
}
