/*
 * Samples points on a 3D mesh, orders them along a Hilbert curve, scales them and fits a closed,
 * rectified hobby curve through them. Each frame the scene turns about the vertical axis, and a
 * moving section of each curve is projected to a screen contour. Shuffled chemical names are then
 * drawn along that contour in cycling colours. The curves, texts and text drawer are built once in
 * program and shared by every frame.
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

/**
 * Points sampled on a 3D mesh, put in Hilbert order and joined into closed hobby curves; words are drawn along
 * the projected contours of moving sections of these curves.
 */
fun main() = application {
    configure {
        width = 800
        height = 800
    }

    program {
        // Number of points sampled from the mesh for each point set.
        val count = 40


        var meshData = loadOBJMeshData(File("demos/markov-chant/assets/3d/average_female.obj")).toMeshData()

        // The range holds one index, so there is one point set, seeded with Random(0).
        val pointSets = (0 until 1).map {
            meshData.uniform(count, Random(it))
        }

        val hilberts = pointSets.map {
            // The axis permutation comes from the unseeded default Random, so the curve can differ
            // between runs.
            val order = Axis3DPermutation.entries.random(Random)
            it.hilbertOrder(order = order, bits = 10)
        }

        val curves = hilberts.map {
            // Points are scaled by 200 before the curve is fitted.
            it.map { it * 200.0 }
        }.map {
            it.hobbyCurve(closed = true)
        }.map { it.rectified() }

        val cfid = CFontImageMapDrawer()

        val toxicChemicals = listOf(
            "Mercury", "Lead", "Arsenic", "Cadmium", "Chlorine",
            "Cyanide", "Ammonia", "Benzene", "Formaldehyde", "Carbon Tetrachloride"
        )

        val repeated = (0 until 10).flatMap { toxicChemicals }.shuffled()

        // Each curve gets its own shuffle of 100 words, since each of the 10 names appears 10
        // times.
        val texts = curves.map { curve ->
            (0 until 10).flatMap { toxicChemicals }.shuffled().joinToString(", ")
        }
        val jPoisoned = repeated.joinToString(", ")

        extend(ScreenRecorder()) {
            maximumDuration = 20.0
        }
        extend(Orbital()) {
            fov = 12.5
            far = 4000.0
        }

        extend {
            drawer.clear(ColorRGBa.WHITE)
            drawer.lookAt(Vector3(0.0, 170.0, -600.0), Vector3(0.0, 170.0, 0.0))
            // 360/20 degrees per second gives one full turn every 20 seconds.
            drawer.rotate(Vector3.UNIT_Y, seconds * 360.0 / 20.0)
            drawer.strokeWeight = 10.0

            for ((index, curve) in curves.withIndex()) {
                // Dividing by the path length keeps the speed at about 30 length units per second;
                // for example, a length of 3000 gives -0.01 per second.
                val speed = -1.0 / curve.path.length * 30.0
                val d = curves.size * 1.0
                val l = 2.0

                drawer.stroke = ColorRGBa.RED.shiftHue<ColorOKHSVa>(index * 5.0).saturate<ColorOKHSVa>(0.5)
                // index/d staggers the start of each curve's section, and the section spans l/d,
                // which is 2.0 with one curve.
                val path = curve.sub(index / d + seconds * speed, index / d + seconds * speed + l / d)

                drawer.isolated {
                    // The contour is projected before defaults() so it uses the rotated view and
                    // model matrices in effect here.
                    val c = path.projectToContour(drawer.projection, drawer.view * drawer.model, width, height)
                    defaults()
                    fontMap = loadFont("data/fonts/Satoshi-Bold.otf", 64.0)
                    stroke = ColorRGBa.WHITE
                    strokeWeight = 5.0
                    fill = ColorRGBa.BLACK
                    var t = 0.0
                    val text = texts[index]
                    val words = text.split(", ")
                    println(words)
                    // Rectifying the contour makes t follow arc length, so words are spaced by
                    // distance along it.
                    val tp = c.rectified(0.001)

                    val customPlayfulColors = listOf(
                        rgb("008475"),
                        rgb("e45c4d"),
                        rgb("1c85ff"),
                        rgb("f5d475"),
                        rgb("8631a7")
                    )

                    // each word continues where the previous one ended on the contour
                    for ((wi, word) in words.withIndex()) {
                        // Colours cycle by word index: with five colours, the sixth word (wi = 5)
                        // reuses the first.
                        fill = customPlayfulColors[wi % customPlayfulColors.size]
                        t = cfid.drawTextOnPath(tp, this@program.drawer.context, this@program.drawer.drawStyle, word, t).cursorT[0]
                    }
                }

            }
        }
    }
}
