/*
 * Loads a mesh, scatters 36 sets of 10000 random surface points over it, orders each set along a
 * Hilbert curve with a randomly chosen axis permutation, and fits a closed smooth curve through
 * each ordering. Each frame draws a moving slice of every curve, projected to 2D, both on screen
 * and into a vector composition that is written out as an SVG file.
 */
package lab

import java.io.File
import kotlin.random.Random
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.isolated
import org.pelvilin.extra.camera.Orbital
import org.pelvilin.extra.color.spaces.ColorOKHSVa
import org.pelvilin.extra.color.tools.saturate
import org.pelvilin.extra.color.tools.shiftHue
import org.pelvilin.extra.composition.drawComposition
import org.pelvilin.extra.mesh.noise.uniform
import org.pelvilin.extra.objloader.loadOBJMeshData
import org.pelvilin.extra.shapes.hobbycurve.hobbyCurve
import org.pelvilin.extra.shapes.ordering.Axis3DPermutation
import org.pelvilin.extra.shapes.ordering.hilbertOrder
import org.pelvilin.extra.shapes.path3d.projectToContour
import org.pelvilin.extra.shapes.rectify.rectified
import org.pelvilin.extra.svg.saveToFile
import org.pelvilin.math.Vector3

fun main() = application {
    configure {
        width = 800
        height = 800
    }

    program {
        val meshData = loadOBJMeshData(File("demos/markov-chant/assets/3d/average_female.obj")).toMeshData()

        val points = (0 until 36).map {
            // Seeding with the set index keeps each point set reproducible from run to run while
            // making the 36 sets differ.
            meshData.uniform(10000, Random(it))
        }

        val hobbyCurves = points.map {
            // Ordering runs on the mesh coordinates, and scaling by 200 happens only afterwards.
            it.hilbertOrder(order = Axis3DPermutation.entries.random(), bits = 10)
                .map { p ->
                    p * 200.0
                }
                .hobbyCurve(closed = true)
        }
        // Rectifying makes the parameter follow arc length, so the equal sub ranges below give
        // equal-length pieces.
        val curves = hobbyCurves.map { it.rectified() }


        extend(Orbital()) {
            this.fov = 12.5
            this.far = 4000.0
        }

        extend {
            drawer.lookAt(Vector3(0.0, 170.0, -1800.0), Vector3(0.0, 170.0, 0.0))

            drawer.strokeWeight = 10.0
            val c = drawComposition {

                for ((ci, curve) in curves.withIndex()) {
                    drawer.stroke = ColorRGBa.RED.shiftHue<ColorOKHSVa>(ci * 5.0).saturate<ColorOKHSVa>(0.5)
                    // Curve ci starts at ci/36 plus a time offset and spans 1/36 of its length, so
                    // at 10 seconds curve 0 covers 0.5 to about 0.528.
                    val path = curve.sub(ci / 36.0 + seconds * .05, (ci) / 36.0 + seconds * .05 + 1.0 / 36.0)
                    drawer.isolated {

                        // Projecting with the current projection and view-model matrices turns the
                        // 3D path into a 2D contour in pixel coordinates.
                        val c =
                            path.projectToContour(
                                drawer.projection,
                                drawer.view * drawer.model,
                                width,
                                height
                            )
                        // The contour is already projected, so the drawer is reset before drawing
                        // it.
                        drawer.defaults()
                        drawer.stroke = ColorRGBa.WHITE
                        drawer.strokeWeight = 5.0
                        drawer.contour(c)
                        // The composition keeps its own stroke, so the colour is set again there.
                        this@drawComposition.stroke = ColorRGBa.RED.shiftHue<ColorOKHSVa>(ci * 5.0).saturate<ColorOKHSVa>(0.5)
                        this@drawComposition.contour(c)
                    }
                }

            }
            // Each frame writes a new timestamped file, and the one-second sleep limits output to
            // about one file per second.
            c.saveToFile(File("comp-${System.currentTimeMillis()}.svg"))
            Thread.sleep(1000)

        }
    }
}
