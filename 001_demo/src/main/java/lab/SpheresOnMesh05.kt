/*
 * Samples points from a loaded OBJ mesh, orders them along a Hilbert curve, joins them with a
 * smooth Hobby curve and draws small spheres along it. The mesh is sampled again each frame, so
 * the figure gains points over time while an orbital camera views it and a screen recorder
 * captures it.
 */
package lab

import java.io.File
import kotlin.random.Random
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.color.rgb
import org.pelvilin.draw.DrawPrimitive
import org.pelvilin.draw.isolated
import org.pelvilin.draw.shadeStyle
import org.pelvilin.extra.camera.Orbital
import org.pelvilin.extra.mesh.noise.uniform
import org.pelvilin.extra.meshgenerators.sphereMesh
import org.pelvilin.extra.objloader.loadOBJMeshData
import org.pelvilin.extra.shapes.hobbycurve.hobbyCurve
import org.pelvilin.extra.shapes.ordering.hilbertOrder
import org.pelvilin.ffmpeg.ScreenRecorder
import org.pelvilin.math.Vector3

fun main() = application {
    configure {
        width = 1000
        height = 1000
    }
    program {
        val meshData = loadOBJMeshData(File("demos/markov-chant/assets/3d/average_female.obj")).toMeshData()
        val sphere = sphereMesh(radius = 0.04)

        extend(Orbital()) {
            fov = 25.0
            eye = Vector3(0.0, 0.0, -5.0)
        }
        val colors = listOf(
            rgb("008475"),
            rgb("e45c4d"),
            rgb("1c85ff"),
            rgb("f5d475"),
            rgb("8631a7"))

        extend(ScreenRecorder()) {
            maximumDuration = 30.0
        }
        extend {
            // -- the random seed changes every 0.1 s
            val points = meshData.uniform((40.0 * (seconds * 10).toInt() / 10).toInt(), Random((seconds * 10).toInt()))

            val hpoints = points.hilbertOrder(20.0, bits = 10)
            val path = hobbyCurve(hpoints)
            // drop runs of points to leave gaps along the curve
            val spoints = path.equidistantPositions((path.length * 400).toInt(), 0.001).mapIndexed { index, point ->
                index to point
            }.filter { (index, _) ->
                !((index / 10) % 9 >= 2 && (index / 20) % 9 >= 4 && (index / 30) % 9 >= 4)
            }


            drawer.clear(ColorRGBa.WHITE)
            drawer.shadeStyle = shadeStyle {
                fragmentTransform = """//x_fill.rgb = (normalize(v_viewNormal.xyz) * 0.5 + vec3(0.5));"""
            }
            drawer.translate(0.0, -0.75, 0.0)
            // Turns 36 degrees per second, one full revolution every 10 seconds.
            drawer.rotate(Vector3.UNIT_Y, seconds * 36.0 + 180.0)

            for (point in spoints) {
                drawer.isolated {
                    // Each run of 300 consecutive indices shares one palette colour, and the shade
                    // factor falls from 1 at 0 s to 0 at 5 s.
                    fill = colors[(point.first / 300) % colors.size].shade((1.0 - seconds / 5.0).coerceIn(0.0, 1.0))
                    translate(point.second)
                    // Scaling the sphere of radius 0.04 by 0.125 gives an effective radius of
                    // 0.005.
                    scale(0.125)
                    vertexBuffer(sphere, DrawPrimitive.TRIANGLES)
                }
            }

        }

    }
}
