/*
 * Samples points from a loaded body mesh, orders them along a Morton curve, and draws a closed
 * Hobby curve through them with a red sphere at each rectified sample point. The rectified curve
 * supplies positions paired with their parameters, and those parameters drive the frame list. On
 * each draw the view is the inverse of the rectified path's pose at seconds * 0.01. The helpers
 * turn frame matrices into one matrix for a parameter in 0..1.
 */
package lab

import java.io.File
import lib.decompose
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.DrawPrimitive
import org.pelvilin.draw.isolated
import org.pelvilin.extra.camera.Orbital
import org.pelvilin.extra.mesh.noise.uniform
import org.pelvilin.extra.meshgenerators.sphereMesh
import org.pelvilin.extra.objloader.loadOBJMeshData
import org.pelvilin.extra.shapes.frames.frames
import org.pelvilin.extra.shapes.hobbycurve.hobbyCurve
import org.pelvilin.extra.shapes.ordering.Axis3DPermutation
import org.pelvilin.extra.shapes.ordering.mortonOrder
import org.pelvilin.extra.shapes.rectify.RectifiedPath3D
import org.pelvilin.extra.shapes.rectify.rectified
import org.pelvilin.math.Matrix33
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Quaternion
import org.pelvilin.math.Vector3
import org.pelvilin.math.Vector4
import org.pelvilin.math.mix
import org.pelvilin.math.slerp
import org.pelvilin.math.transforms.buildTransform

fun main() = application {
    configure {
        width = 800
        height = 800
    }

    program {
        val meshData = loadOBJMeshData(File("demos/markov-chant/assets/3d/average_female.obj")).toMeshData()
        val points =
            meshData.uniform(50).mortonOrder(permutation = Axis3DPermutation.ZYX).map { it * 40.0 }
        val curve = hobbyCurve(points, true)
        val rcurve = curve.rectified()
        val posT = rcurve.points
        val ts = posT.map { p -> p.second }
        val sphere = sphereMesh(radius=0.1)

        // One frame per rectified parameter, with UNIT_Y as the reference up; pose indexes this
        // list by t * size.
        val frames = curve.frames(ts, Vector3.UNIT_Y, true)
        extend(Orbital())

        extend {
            // Inverting the camera pose gives the view matrix; at 0.01 per second the parameter
            // reaches 1.0 after 100 seconds, after which pose holds the last frame.
            drawer.view = rcurve.pose(frames, seconds * 0.01).inversed()
            drawer.stroke = ColorRGBa.WHITE
            drawer.path(curve)
            drawer.stroke = ColorRGBa.RED
            for (p in posT) {
                drawer.isolated {
                    translate(p.first)
                    vertexBuffer(sphere, DrawPrimitive.TRIANGLES)
                }
            }
        }
    }
}


private fun List<Matrix44>.pose(t: Double): Matrix44 {

    return if (t <= 0.0) {
        this[0]
    } else if (t >= 1.0) {
        this.last()
    } else {
        // With 10 matrices and t = 0.25, t0 = 2.5, so i0 = 2, i1 = 3 and f = 0.5; near the end
        // both indices clamp to the last matrix.
        val t0 = t * this.size
        val i0 = t0.toInt().coerceAtMost(this.lastIndex)
        val i1 = (i0 + 1).coerceAtMost(this.lastIndex)
        val f = t0 - i0

        val m0 = this[i0].decompose()
        val m1 = this[i1].decompose()

        val q0 = Quaternion.fromMatrix(m0.orientation)
        val q1 = Quaternion.fromMatrix(m1.orientation)
        // Orientation is slerped and translation mixed linearly; the rebuilt transform carries no
        // scale from the inputs.
        val q = slerp(q0, q1, f)

        val o0 = m0.translation
        val o1 = m1.translation
        val o = mix(o0, o1, f)

        buildTransform {
            translate(o)
        } * q.matrix().matrix44()
    }
}

private fun RectifiedPath3D.pose(frames: List<Matrix44>, t: Double): Matrix44 {
    return if (t <= 0.0) {
        frames[0]
    } else if (t >= 1.0) {
        frames.last()
    } else {
        // Only the frame's up vector is used; forward comes from the path tangent at t, and the
        // frame's own position is ignored.
        val t0 = t * frames.size
        val i0 = t0.toInt().coerceAtMost(frames.lastIndex)

        val frame = frames[i0]

        // orthonormal basis from the path direction and the frame's up vector
        val m0 = frame.decompose()
        val forward = direction(t).normalized
        val up = m0.orientation[1]
        // The cross products make up orthogonal to forward; if up is parallel to forward, right
        // becomes degenerate.
        val right = forward.cross(up).normalized
        val realUp = right.cross(forward).normalized
        // Columns are right, up and negated forward, so the camera looks down its -Z axis along
        // the path.
        val o = Matrix44.fromColumnVectors(right.xyz0(), realUp.xyz0(), -forward.xyz0(), Vector4.UNIT_W)

        // A right-handed orthonormal basis has determinant 1; a determinant outside 0.99..1.01
        // throws.
        require(o.determinant() in (0.99..1.01)) { "Orientation determinant ${o.determinant()} != 1.0" }

        buildTransform {
            translate(position(t))
            multiply(o)
        }
    }
}

private fun List<Matrix44>.blendPose(t: Double, offset: Double, blend: Double): Matrix44 {

    // Position comes only from the pose at t; orientation is slerped by blend toward the pose at t
    // + offset, so a small offset turns the view slightly ahead.
    val p0 = pose(t).decompose()
    val p1 = pose(t + offset).decompose()

    val q0 = Quaternion.fromMatrix(p0.orientation)
    val q1 = Quaternion.fromMatrix(p1.orientation)
    val q = slerp(q0, q1, blend)

    return buildTransform {
        translate(p0.translation)
        rotate(q)
    }
}
