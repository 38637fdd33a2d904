package lib

import kotlin.math.sqrt
import kotlin.random.Random
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3
import org.pelvilin.math.Vector4
import org.pelvilin.shape.Triangle

data class Triangle3d(val x1: Vector3, val x2: Vector3, val x3: Vector3) {
    val normal: Vector3 by lazy {
        val vx1 = (x2 - x1).normalized
        val vx2 = (x3 - x2).normalized
        val cross = vx1.cross(vx2)
        cross.normalized
    }

    val area: Double by lazy {
        val dx1 = (x2 - x1)
        val dx2 = (x3 - x1)
        // Half the parallelogram spanned by the two edges from x1.
        dx1.areaBetween(dx2) / 2.0
    }

    val centroid: Vector3 by lazy {
        (x1 + x2 + x3) / 3.0
    }

    fun randomPoint(random: Random = Random.Default): Vector3 {
        val r1 = random.nextDouble()
        val r2 = random.nextDouble()
        // The square root spreads samples evenly over the area; without it they cluster near x1.
        // The three coefficients are non-negative and sum to 1.
        val s1 = sqrt(r1)

        val coefficients = Vector3(
            x = 1.0 - s1,
            y = r2 * s1,
            z = 1.0 - (1.0 - s1) - (r2 * s1)
        )
        return x1 * coefficients.x + x2 * coefficients.y + x3 * coefficients.z
    }

    fun orientation(): Matrix44 {
        val d0 = (x2 - x1).normalized
        val d1 = normal
        val d2 = (d1.cross(d0)).normalized
        // The columns are orthonormal: the first edge, the in-plane perpendicular and the normal.
        // The inverse therefore maps the triangle's plane onto xy.
        return Matrix44.fromColumnVectors(d0.xyz0, d2.xyz0, d1.xyz0, Vector4.UNIT_W)
    }

    fun projectTo2d(): Triangle {
        val orientation = orientation()
        val orientationInverse = orientation.inversed
        val vx1 = Vector2.ZERO
        // Offsets are taken from x1, which is why vx1 is the origin. The z component is near 0 and
        // gets dropped.
        val vx2 = (orientationInverse * (x2 - x1).xyz0).xyz
        val vx3 = (orientationInverse * (x3 - x1).xyz0).xyz
        println(vx2)
        println(vx3)
        return Triangle(vx1, vx2.xy, vx3.xy)
    }
}
