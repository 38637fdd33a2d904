/*
 * Samples 13000 seeded points on an OBJ mesh, orders them along a Hilbert curve, and threads a
 * Hobby curve through them. Pieces longer than 1.0 are straightened, the path is resampled
 * densely, and the samples are revealed as a growing trail of small spheres that restarts every
 * ten seconds while video is recorded.
 */
package lab

import java.io.File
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
import org.pelvilin.extra.shapes.hobbycurve.hobbyCurve
import org.pelvilin.extra.shapes.ordering.hilbertOrder
import org.pelvilin.ffmpeg.ScreenRecorder
import org.pelvilin.math.Vector3
import org.pelvilin.shape.Segment3D

fun main() = application {
    configure {
        width = 1000
        height = 1000
    }

    program {
        val faceData = loadOBJMeshData(File("demos/markov-chant/assets/3d/average_female.obj"))
        val meshData = faceData.toMeshData()

        val points = meshData.uniform(13000, Random(0)).hilbertOrder(scale = 1.0, bits = 10)
        // Builds a smooth path through the points in Hilbert order. It is a var because long
        // pieces are replaced below.
        var path = points.hobbyCurve(false)
        val sphere = sphereMesh(radius = 0.04)
        extend(Orbital()) {
            fov = 25.0
            eye = Vector3(0.0, 0.0, -6.0)
        }
        // Any piece longer than 1.0 becomes a straight Segment3D with the same endpoints, so jumps
        // between distant neighbours run straight instead of curving.
        path = path.map { if (it.length > 1.0) Segment3D(it.start, it.end) else it }
        val spoints = path.equidistantPositions(130000, 0.001)

        extend(ScreenRecorder()) {
            maximumDuration = 10.0
        }
        extend {
            drawer.clear(ColorRGBa.WHITE)

            drawer.shadeStyle = shadeStyle {
                fragmentTransform = """
                    x_fill.rgb = normalize(v_viewNormal.xyz) * 0.5 + vec3(0.5);
                """.trimIndent()
            }
            drawer.translate(0.0, -0.75, 0.0)
            // A 180 offset adds a half turn to the 36-per-second spin.
            drawer.rotate(Vector3.UNIT_Y, seconds * 36.0 + 180.0)

            // progress cycles from 0 to 1 every ten seconds. For example, at 13 s it is 0.3, so
            // the first 30% of spoints are drawn.
            val progress = (seconds * 0.1).mod(1.0)
            val amount = (progress * spoints.size).toInt()
            for ((index, point) in spoints.take(amount).withIndex()) {
                drawer.isolated {
                    drawer.translate(point)
                    // The scale stays between 0.1 and 0.6. index * 0.05 offsets the phase along
                    // the trail, so a size wave moves through it.
                    drawer.scale( 0.1 +  (cos(seconds * 10.0 +  index * 0.05) * 0.5 + 0.5) * 0.5)
                    drawer.vertexBuffer(sphere, DrawPrimitive.TRIANGLES)
                }
            }
        }
    }
}
