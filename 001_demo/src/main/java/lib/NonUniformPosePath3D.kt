/*
 * Remaps t through the walk table by linear interpolation, then samples the wrapped PosePath3D at
 * the remapped value.
 */
package lib

import org.pelvilin.math.Matrix44
import org.pelvilin.math.mix

class NonUniformPosePath3D(val posePath3D: PosePath3D, val walk: List<Double>) : ParametricPoseProvider {
    fun warp(t: Double): Double {
        if (t < 0.0) {
            return walk.first()
        } else if (t >= 1.0) {
            return walk.last()
        } else {
            // With 4 entries, t=0.5 gives i0=2 and tf=0, so walk[2]; from t=0.75 on, both indices
            // are 3.
            val t0 = walk.size * t
            val i0 = t0.toInt().coerceIn(walk.indices)
            val i1 = (i0 + 1).coerceIn(walk.indices)
            val tf = t0 - i0

            return mix(walk[i0], walk[i1], tf)
        }
    }

    override fun pose(t: Double): Matrix44 {
        val rt = warp(t)
        return posePath3D.pose(rt)
    }
}
