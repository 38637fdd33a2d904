// Stand-in for the framework's path frames: rotation-minimising frames (translation and orientation) along 3D paths, computed for real.
package org.pelvilin.extra.shapes.frames

import org.pelvilin.extra.shapes.piecewise
import org.pelvilin.extra.shapes.rectify.RectifiedPath3D
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector3
import org.pelvilin.math.Vector4
import org.pelvilin.shape.Path3D

/**
 * One frame per position: columns right, up, -direction and the position. The first up follows
 * [up]; each next one is the previous up carried over to the new direction.
 */
private fun frames(positions: List<Vector3>, directions: List<Vector3>, up: Vector3): List<Matrix44> {
    var previousUp = up
    return positions.indices.map { i ->
        val forward = directions[i].normalized
        var right = forward.cross(previousUp)
        if (right.length < 1E-9) right = forward.cross(if (kotlin.math.abs(forward.x) < 0.9) Vector3.UNIT_X else Vector3.UNIT_Y)
        right = right.normalized
        val realUp = right.cross(forward).normalized
        previousUp = realUp
        Matrix44.fromColumnVectors(right.xyz0, realUp.xyz0, (-forward).xyz0, positions[i].let { Vector4(it.x, it.y, it.z, 1.0) })
    }
}

/** Directions from neighbouring positions, for analyticalDirections = false. */
private fun differences(positions: List<Vector3>) = positions.indices.map { i ->
    positions[(i + 1).coerceAtMost(positions.lastIndex)] - positions[(i - 1).coerceAtLeast(0)]
}

/** Frames at the path parameters [ts]. */
fun Path3D.frames(ts: List<Double>, up: Vector3 = Vector3.UNIT_Y, analyticalDirections: Boolean = true): List<Matrix44> {
    val curve = piecewise
    val positions = ts.map { curve.position(it) }
    return frames(positions, if (analyticalDirections) ts.map { curve.derivative(it) } else differences(positions), up)
}

/** Frames at the length fractions [ts]. */
fun frames(path: RectifiedPath3D, ts: List<Double>, up: Vector3 = Vector3.UNIT_Y, analyticalDirections: Boolean = true): List<Matrix44> {
    val positions = ts.map { path.position(it) }
    return frames(positions, if (analyticalDirections) ts.map { path.direction(it) } else differences(positions), up)
}
