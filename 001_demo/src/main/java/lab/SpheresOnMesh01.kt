/*
 * Scatters 13000 seeded random points over a loaded OBJ mesh and draws a small sphere at each
 * point in a 1000×1000 window, while recording up to ten seconds of video. Each frame clears to
 * white, colours the spheres by view-space normal, spins the whole cloud about the Y axis and
 * pulses every sphere's size together.
 */
package lab

import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.random.Random
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.DrawPrimitive
import org.pelvilin.draw.isolated
import org.pelvilin.draw.shadeStyle
import org.pelvilin.extra.camera.Orbital
import org.pelvilin.extra.mesh.noise.uniform
import org.pelvilin.extra.meshgenerators.sphereMesh
import org.pelvilin.extra.objloader.loadOBJMeshData
import org.pelvilin.extra.shapes.ordering.hilbertOrder
import org.pelvilin.ffmpeg.ScreenRecorder
import org.pelvilin.math.Vector3

fun main() = application {
    configure {
        width = 1000
        height = 1000
    }

    program {
        val faceData = loadOBJMeshData(File("demos/markov-chant/assets/3d/average_female.obj"))
        val meshData = faceData.toMeshData()

        // Random(0) gives the same points on every run, and Hilbert ordering here only sets the
        // draw order.
        val points = meshData.uniform(13000, Random(0)).hilbertOrder(scale = 20.0, bits = 10)
        val sphere = sphereMesh(radius = 0.04)
        extend(Orbital()) {
            fov = 25.0
            eye = Vector3(0.0, 0.0, -6.0)
        }
        extend(ScreenRecorder()) {
            maximumDuration = 10.0
        }
        extend {
            drawer.clear(ColorRGBa.WHITE)

            // Maps each normal component from -1..1 into 0..1, so surface orientation shows as
            // RGB.
            drawer.shadeStyle = shadeStyle {
                fragmentTransform = """
                    x_fill.rgb = normalize(v_viewNormal.xyz) * 0.5 + vec3(0.5);
                """.trimIndent()
            }
            drawer.translate(0.0, -0.75, 0.0)
            // At 36 per second the angle reaches 360 at ten seconds, which matches the recorder's
            // maximumDuration.
            drawer.rotate(Vector3.UNIT_Y, seconds * 36.0)

            for ((index, point) in points.withIndex()) {
                // isolated restores the transform after each sphere, so per-point translations and
                // scales don't pile up.
                drawer.isolated {

                    drawer.translate(point)
                    // index * 0.0 removes any per-point phase, so all spheres share one factor
                    // that swings from 0.1 to 2.1 with a ten-second period (seconds * 0.2π).
                    drawer.scale(1.1 + cos(index * 0.0 + seconds * 0.1 * PI * 2.0) * 1.0)
                    drawer.vertexBuffer(sphere, DrawPrimitive.TRIANGLES)
                }
            }
        }
    }
}
