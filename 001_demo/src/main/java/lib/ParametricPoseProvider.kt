package lib

import org.pelvilin.extra.shapes.rectify.RectifiedPath3D
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector3
import org.pelvilin.math.Vector4

/**
 * Gives a pose (a transform) for each parameter t, usually in [0, 1].
 */
interface ParametricPoseProvider {
    fun pose(t: Double): Matrix44
}

/**
 * An orthonormal basis from a path direction and an up vector, as lab/MortonSort02 builds it:
 * columns right, up (made perpendicular to [direction]) and -direction, like the path frames.
 */
fun findFrame(direction: Vector3, up: Vector3): Matrix44 {
    val forward = direction.normalized
    val right = forward.cross(up).normalized
    val realUp = right.cross(forward).normalized
    return Matrix44.fromColumnVectors(right.xyz0, realUp.xyz0, (-forward).xyz0, Vector4.UNIT_W)
}

/**
 * Poses along this path, with frames that keep close to [up].
 */
fun RectifiedPath3D.pose(up: Vector3 = Vector3.UNIT_Y): PosePath3D = PosePath3D(this, up)
