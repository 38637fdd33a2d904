// Stand-in for the framework's transform builders: small working replacements that compute real matrices.
package org.pelvilin.math.transforms

import org.pelvilin.math.Matrix44
import org.pelvilin.math.Quaternion
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3
import org.pelvilin.math.Vector4
import kotlin.math.cos
import kotlin.math.sin

/** Accumulates transforms; each call post-multiplies (applies before the ones already there). */
class TransformBuilder(baseTransform: Matrix44 = Matrix44.IDENTITY) {
    var transform: Matrix44 = baseTransform

    fun translate(offset: Vector3) { transform *= Matrix44.translate(offset) }
    fun translate(offset: Vector2) = translate(offset.x, offset.y, 0.0)
    fun translate(x: Double, y: Double, z: Double = 0.0) = translate(Vector3(x, y, z))

    /** Rotates by [degrees] about the z axis. */
    fun rotate(degrees: Double) = rotate(Vector3.UNIT_Z, degrees)
    fun rotate(axis: Vector3, degrees: Double) { transform *= Matrix44.rotate(axis, degrees) }
    fun rotate(quaternion: Quaternion) { transform *= quaternion.matrix().matrix44() }

    fun scale(s: Double) = scale(s, s, s)
    fun scale(x: Double, y: Double, z: Double = 1.0) { transform *= Matrix44.scale(x, y, z) }

    fun multiply(m: Matrix44) { transform *= m }
}

fun buildTransform(builder: TransformBuilder.() -> Unit): Matrix44 = TransformBuilder().apply(builder).transform

fun transform(builder: TransformBuilder.() -> Unit): Matrix44 = buildTransform(builder)

fun Matrix44.Companion.translate(offset: Vector3) = Matrix44(
    1.0, 0.0, 0.0, offset.x,
    0.0, 1.0, 0.0, offset.y,
    0.0, 0.0, 1.0, offset.z,
    0.0, 0.0, 0.0, 1.0
)

fun Matrix44.Companion.scale(x: Double, y: Double, z: Double) = Matrix44(
    x, 0.0, 0.0, 0.0,
    0.0, y, 0.0, 0.0,
    0.0, 0.0, z, 0.0,
    0.0, 0.0, 0.0, 1.0
)

/** Rotation by [degrees] about [axis] (right-handed). */
fun Matrix44.Companion.rotate(axis: Vector3, degrees: Double): Matrix44 {
    val a = axis.normalized
    val r = Math.toRadians(degrees)
    val c = cos(r)
    val s = sin(r)
    val t = 1.0 - c
    return Matrix44(
        t * a.x * a.x + c, t * a.x * a.y - s * a.z, t * a.x * a.z + s * a.y, 0.0,
        t * a.x * a.y + s * a.z, t * a.y * a.y + c, t * a.y * a.z - s * a.x, 0.0,
        t * a.x * a.z - s * a.y, t * a.y * a.z + s * a.x, t * a.z * a.z + c, 0.0,
        0.0, 0.0, 0.0, 1.0
    )
}

/**
 * Projects [point] through [view] and [projection] into window pixels: x from the left, y from the top
 * (normalized device y = 1 is pixel row 0), z is the depth in 0..1.
 */
fun project(point: Vector3, projection: Matrix44, view: Matrix44, width: Int, height: Int): Vector3 {
    val clip = projection * (view * Vector4(point.x, point.y, point.z, 1.0))
    val ndc = if (clip.w != 0.0) clip.xyz / clip.w else clip.xyz
    return Vector3((ndc.x * 0.5 + 0.5) * width, (-ndc.y * 0.5 + 0.5) * height, ndc.z * 0.5 + 0.5)
}
