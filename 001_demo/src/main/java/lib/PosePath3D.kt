/*
 * Gives a pose matrix along a rectified 3D path. Position comes from the path at t, and
 * orientation from frames computed once at construction and stored as quaternions. pose
 * interpolates the frame around t and passes its rotated y axis, with the path direction, to
 * findFrame; blendPose mixes two such poses.
 */
package lib

import org.pelvilin.extra.shapes.frames.frames
import org.pelvilin.extra.shapes.rectify.RectifiedPath3D
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Quaternion
import org.pelvilin.math.Vector3
import org.pelvilin.math.slerp
import org.pelvilin.math.transforms.buildTransform
import org.pelvilin.math.transforms.translate

class PosePath3D(val path: RectifiedPath3D, up: Vector3 = Vector3.UNIT_Y) : ParametricPoseProvider {
    val frames = frames(path, path.points.map { it.second }, up, false).map { Quaternion.fromMatrix(it.matrix33()) }
    override fun pose(t: Double): Matrix44 {
        val tr = Matrix44.translate(path.position(t))
        val d = path.direction(t).normalized

        val rm = if (t <= 0.0) {
            findFrame(d, this.frames[0] * Vector3.UNIT_Y)
        } else if (t >= 1.0) {
            findFrame(d, this.frames.last() * Vector3.UNIT_Y)
        } else {
            // Frames are spaced evenly in t: with 10 frames, t=0.25 gives i0=2 and tf=0.5, halfway
            // between frames 2 and 3.
            val t0 = t * frames.size
            val i0 = t0.toInt().coerceIn(frames.indices)
            val i1 = (i0 + 1).coerceIn(frames.indices)
            val tf = t0 - i0
            val o0 = frames[i0]
            val o1 = frames[i1]
            val o = slerp(o0, o1, tf)
            findFrame(d, o * Vector3.UNIT_Y)
        }
        // The rotation is applied first, then the translation.
        return tr * rm
    }

    fun blendPose(t: Double, offset: Double, blend: Double): Matrix44 {
        val p0 = pose(t).decompose()
        val p1 = pose(t + offset).decompose()
        val q0 = Quaternion.fromMatrix(p0.orientation)
        val q1 = Quaternion.fromMatrix(p1.orientation)
        val q = slerp(q0, q1, blend)

        return buildTransform {
            // The translation comes from t alone; offset and blend affect only the orientation.
            translate(p0.translation)
            rotate(q)
        }
    }
}
