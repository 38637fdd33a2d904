/*
 * Builds a Hilbert-ordered, Hobby-smoothed path from points sampled on an OBJ mesh and reveals it
 * over a ten-second cycle as small spheres. Each sphere keeps its index on the curve and is filled
 * with one of five colors chosen by that index.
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

/**
 * Places spheres with a Hilbert curve
 */
fun main() = application {
    configure {
        width = 1000
        height = 1000
    }

    program {
        val meshData = loadOBJMeshData(File("demos/markov-chant/assets/3d/average_female.obj")).toMeshData()
        val samples = meshData.uniform(1200, Random(0))
        val estimated = samples.hilbertOrder(20.0, bits = 10)
        val estimatedPath = estimated.hobbyCurve(false)

        val sphere = sphereMesh(radius = 0.04)

        extend(Orbital()) {
            fov = 25.0
            eye = Vector3(0.0, 0.0, -6.0)
        }

        val colors = listOf(
            rgb("008475"),
            rgb("e45c4d"),
            rgb("1c85ff"),
            rgb("f5d475"),
            rgb("8631a7"),
        )

        // Pairing each position with its index before filtering keeps the original curve index, so
        // color bands stay tied to distance along the curve rather than shifting as filtered
        // entries close gaps.
        val spoints = estimatedPath.equidistantPositions(130000, 0.001).mapIndexed { index, it ->
            Pair(it, index)
        }.filterIndexed { index, _ ->
            val a = ((index / 10) % 9) >= 2
            val b = ((index / 20) % 9) >= 4
            val c = ((index / 30) % 9) >= 4
            !(a and b and c)
        }

        extend(ScreenRecorder()) {
            maximumDuration = 10.0
        }
        extend {
            drawer.clear(ColorRGBa.WHITE)
            drawer.shadeStyle = shadeStyle {
                fragmentTransform = """//x_fill.rgb = (normalize(v_viewNormal.xyz) * 0.5 + vec3(0.5));"""
            }

            drawer.translate(0.0, -0.75, 0.0)
            drawer.rotate(Vector3.UNIT_Y, seconds * 36.0 + 180.0)

            val phase = (seconds * 0.1).mod(1.0)
            spoints.take((spoints.size * phase).toInt()).forEach {
                drawer.isolated {

                    // Bands of 300 curve positions share a color, cycling through the list; index
                    // 650 gives bucket 2 and the third color, and 1650 gives bucket 5, which wraps
                    // to the first.
                    val bucket = (it.second / 300)
                    drawer.fill = colors[bucket.mod(colors.size)]
                    drawer.translate(it.first)
                    // Scaling by 0.125 shrinks the 0.04-radius sphere to an effective radius of
                    // 0.005.
                    drawer.scale(0.125)
                    drawer.vertexBuffer(sphere, DrawPrimitive.TRIANGLES)
                }
            }

        }
    }
}
