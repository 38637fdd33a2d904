// Stand-in for the framework's axis-aligned 3D box and point bounds: small working replacements.
package org.pelvilin.shape

import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector3

data class Box(val corner: Vector3, val width: Double, val height: Double, val depth: Double) {
    fun dimensions() = Vector3(width, height, depth)

    /** The same box with its corner at [position]. */
    fun movedTo(position: Vector3) = copy(corner = position)

    /** The matrix mapping this box onto [target] (scale per axis, then translate). */
    fun mapTo(target: Box): Matrix44 {
        fun s(a: Double, b: Double) = if (a == 0.0) 1.0 else b / a
        val sx = s(width, target.width); val sy = s(height, target.height); val sz = s(depth, target.depth)
        return Matrix44(
            sx, 0.0, 0.0, target.corner.x - corner.x * sx,
            0.0, sy, 0.0, target.corner.y - corner.y * sy,
            0.0, 0.0, sz, target.corner.z - corner.z * sz,
            0.0, 0.0, 0.0, 1.0
        )
    }
}

val List<Vector3>.vector3Bounds: Box
    get() {
        val x0 = minOf { it.x }; val y0 = minOf { it.y }; val z0 = minOf { it.z }
        return Box(Vector3(x0, y0, z0), maxOf { it.x } - x0, maxOf { it.y } - y0, maxOf { it.z } - z0)
    }
