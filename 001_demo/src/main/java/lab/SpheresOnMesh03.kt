/*
 * Samples 1200 seeded points over an OBJ mesh, orders them along a Hilbert curve and fits an open
 * Hobby curve through them, then resamples that curve into 130000 evenly spaced positions. Each
 * frame spins the model about Y and draws a growing prefix of those positions as small spheres
 * colored by view normal.
 */
package lab

import java.io.File
import kotlin.random.Random
import org.pelvilin.application
import org.pelvilin.extra.camera.Orbital
import org.pelvilin.extra.mesh.noise.uniform
import org.pelvilin.extra.meshgenerators.sphereMesh
import org.pelvilin.extra.objloader.loadOBJMeshData
import org.pelvilin.extra.shapes.hobbycurve.hobbyCurve
import org.pelvilin.extra.shapes.ordering.hilbertOrder
import org.pelvilin.ffmpeg.ScreenRecorder
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.DrawPrimitive
import org.pelvilin.draw.isolated
import org.pelvilin.draw.shadeStyle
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

        // Drops a position only when all three index bands reach their upper range; index 120
        // gives 3, 6 and 4, so it is removed, while index 100 gives 1 for the first band and is
        // kept.
        val spoints = estimatedPath.equidistantPositions(130000, 0.001).filterIndexed { index, _ ->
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
                fragmentTransform = """x_fill.rgb = (normalize(v_viewNormal.xyz) * 0.5 + vec3(0.5));"""
            }

            drawer.translate(0.0, -0.75, 0.0)
            // 36 degrees per second is one full turn every 10 seconds, matching the recorder's
            // duration.
            drawer.rotate(Vector3.UNIT_Y, seconds * 36.0 + 180.0)


            // The drawn fraction of the list restarts every 10 seconds; at 5 s half the positions
            // show.
            val phase = (seconds * 0.1).mod(1.0)
            spoints.take((spoints.size * phase).toInt()).forEach {
                drawer.isolated {
                    drawer.translate(it)
                    drawer.scale(0.125)
                    drawer.vertexBuffer(sphere, DrawPrimitive.TRIANGLES)
                }
            }

        }
    }
}
