/*
 * Builds the same kind of Morton-ordered closed Hobby curve from a mesh, scaled by 400, and places
 * cylinders along it while the camera follows the path. The rectified curve is turned into a pose
 * object that is evaluated by a parameter in 0..1. That pose places every tenth cylinder and also
 * sets the view.
 */
package lab

import java.io.File
import kotlin.math.cos
import kotlin.random.Random
import lib.pose
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.DrawPrimitive
import org.pelvilin.draw.isolated
import org.pelvilin.extra.camera.Orbital
import org.pelvilin.extra.mesh.noise.uniform
import org.pelvilin.extra.meshgenerators.cylinderMesh
import org.pelvilin.extra.objloader.loadOBJMeshData
import org.pelvilin.extra.shapes.hobbycurve.hobbyCurve
import org.pelvilin.extra.shapes.ordering.Axis3DPermutation
import org.pelvilin.extra.shapes.ordering.mortonOrder
import org.pelvilin.extra.shapes.rectify.rectified
import org.pelvilin.math.Matrix44
import org.pelvilin.math.transforms.scale

fun main() = application {
    configure {
        width = 512
        height = 512
    }

    program {
        val meshData = loadOBJMeshData(File("demos/markov-chant/assets/3d/average_female.obj")).toMeshData()
        val points =
            meshData.uniform(50, Random(0)).mortonOrder(permutation = Axis3DPermutation.ZYX).map { it * 400.0 }
        val curve = hobbyCurve(points, true)
        val rcurve = curve.rectified(0.01, 10.0)
        val posT = rcurve.points
        val ts = curve.equidistantPositions((curve.length.toInt()))

        val pose = rcurve.pose()
        val cylinder = cylinderMesh(radius = 10.5, length = 0.5)

        extend(Orbital())

        extend {
            // The view follows the pose at seconds * 0.01, blended halfway toward the pose 0.005
            // further along.
            drawer.view = pose.blendPose(seconds * 0.01, 0.005, 0.5).inversed()
            drawer.stroke = ColorRGBa.WHITE
            for ((i, p) in posT.withIndex()) {
                if (i % 10 == 0) {
                    drawer.isolated {
                        // The scale swings between 0.5 and 1.5 with the index.
                        val ks = cos(i * 0.01) * 0.5 + 1.0
                        // Dividing by size - 1 maps the first point to 0.0 and the last to 1.0.
                        model = pose.pose(i / (posT.size - 1.0)) * Matrix44.scale(ks, ks, ks)
                        vertexBuffer(cylinder, DrawPrimitive.TRIANGLES)
                    }
                }
            }
        }
    }
}
