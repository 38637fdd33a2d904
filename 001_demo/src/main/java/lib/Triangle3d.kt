/*
 * Samples points on 3D triangle meshes and projects single triangles into a plane. Triangle3d
 * lazily caches its normal, area and centroid, and turns two random numbers into a point through
 * barycentric weights. TriangleWithAttributes3d reuses that area and mixes the per-corner
 * attribute lists with the same weights. The list extensions share one pass: they sort a set of
 * area thresholds, walk the triangles while summing their areas, and emit a point from the current
 * triangle for each threshold the running sum passes, so each triangle gets points in proportion
 * to its area.
 */
package lib

import kotlin.math.sqrt
import kotlin.jvm.JvmName
import kotlin.random.Random
import org.pelvilin.extra.noise.uniform
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3
import org.pelvilin.math.Vector4
import org.pelvilin.shape.Triangle

data class Triangle3d(val x1: Vector3, val x2: Vector3, val x3: Vector3) {
    val normal: Vector3 by lazy {
        val vx1 = (x2 - x1).normalized
        val vx2 = (x3 - x2).normalized
        // Built from the edges x1→x2 and x2→x3, so the normal's direction follows the winding
        // order of the corners; swapping two corners flips it.
        val cross = vx1.cross(vx2)
        cross.normalized
    }

    val area: Double by lazy {
        val dx1 = (x2 - x1)
        val dx2 = (x3 - x1)
        dx1.areaBetween(dx2) / 2.0
    }

    val centroid: Vector3 by lazy {
        (x1 + x2 + x3) / 3.0
    }

    fun randomPoint(random: Random = Random.Default): Vector3 {
        val r1 = random.nextDouble()
        val r2 = random.nextDouble()
        // The square root keeps points evenly spread over the area instead of crowded near x1;
        // e.g. r1 = 0.25 and r2 = 0.5 give s1 = 0.5 and weights 0.5, 0.25, 0.25, which always sum
        // to 1.
        val s1 = sqrt(r1)

        val coefficients = Vector3(
            x = 1.0 - s1,
            y = r2 * s1,
            z = 1.0 - (1.0 - s1) - (r2 * s1)
        )
        return x1 * coefficients.x + x2 * coefficients.y + x3 * coefficients.z
    }

    /**
     * Builds an orthonormal frame whose first column runs along edge x1→x2, whose second lies in
     * the triangle's plane perpendicular to it, and whose third is the normal.
     */
    fun orientation(): Matrix44 {
        val d0 = (x2 - x1).normalized
        val d1 = normal
        val d2 = (d1.cross(d0)).normalized
        return Matrix44.fromColumnVectors(d0.xyz0, d2.xyz0, d1.xyz0, Vector4.UNIT_W)
    }

    fun projectTo2d(): Triangle {
        val orientation = orientation()
        // The inverse expresses edges from x1 in the triangle's own frame, where their z part is
        // near zero and is dropped, so x1 lands at the origin and x2 on the positive x axis.
        val orientationInverse = orientation.inversed
        val vx1 = Vector2.ZERO
        val vx2 = (orientationInverse * (x2 - x1).xyz0).xyz
        val vx3 = (orientationInverse * (x3 - x1).xyz0).xyz
        println(vx2)
        println(vx3)
        return Triangle(vx1, vx2.xy, vx3.xy)
    }
}

@JvmName("triangle3duniform")
fun List<Triangle3d>.uniform(count: Int): List<Vector3> {
    val totalArea = sumByDouble { it.area }
    // Sorting lets one pass over the triangles consume the thresholds in order; the while loop may
    // add several points for one triangle or none.
    val randoms = (0 until count).map { Double.uniform(0.0, totalArea) }.sorted()
    val result = mutableListOf<Vector3>()
    var triangle = 0
    var area = 0.0
    for (t in this) {
        area += t.area
        while (triangle < randoms.size && area > randoms[triangle]) {
            result.add(t.randomPoint())
            triangle++
        }
    }
    return result
}

fun List<TriangleWithAttributes3d>.uniform(count: Int): List<Pair<Vector3, List<Vector4>>> {
    val totalArea = sumByDouble { it.area }
    val randoms = (0 until count).map { Double.uniform(0.0, totalArea) }.sorted()
    val result = mutableListOf<Pair<Vector3, List<Vector4>>>()
    var triangle = 0
    var area = 0.0
    for (t in this) {
        area += t.area
        while (triangle < randoms.size && area > randoms[triangle]) {
            result.add(t.randomPoint())
            triangle++
        }
    }
    return result

}

fun List<Triangle3d>.uniformWithNormals(count: Int): List<Pair<Vector3, Vector3>> {
    val totalArea = sumByDouble { it.area }
    val randoms = (0 until count).map { Double.uniform(0.0, totalArea) }.sorted()
    val result = mutableListOf<Pair<Vector3, Vector3>>()
    var triangle = 0
    var area = 0.0
    for (t in this) {
        area += t.area
        while (triangle < randoms.size && area > randoms[triangle]) {
            result.add(t.randomPoint() to t.normal)
            triangle++
        }
    }
    return result

}

fun List<Triangle3d>.regularWithNormals(count: Int): List<Pair<Vector3, Vector3>> {
    val totalArea = sumByDouble { it.area }
    // Thresholds are evenly spaced, e.g. count 4 over total area 8 gives 0, 2, 4, 6; a triangle
    // whose running area passes k thresholds contributes its centroid k times.
    val thresholds = (0 until count).map { it.toDouble() / count * totalArea }.sorted()
    val result = mutableListOf<Pair<Vector3, Vector3>>()
    var triangle = 0
    var area = 0.0
    for (t in this) {
        area += t.area
        while (triangle < thresholds.size && area > thresholds[triangle]) {
            result.add(t.centroid to t.normal)
            triangle++
        }
    }
    return result

}

/**
 * A triangle whose corners carry attributes (one list per corner, equally long); random points get
 * the attributes mixed by the same barycentric weights.
 */
data class TriangleWithAttributes3d(
    val x1: Vector3, val x2: Vector3, val x3: Vector3,
    val a1: List<Vector4>, val a2: List<Vector4>, val a3: List<Vector4>
) {
    val area: Double by lazy {
        Triangle3d(x1, x2, x3).area
    }

    fun randomPoint(random: Random = Random.Default): Pair<Vector3, List<Vector4>> {
        val s1 = sqrt(random.nextDouble())
        val r2 = random.nextDouble()
        val c1 = 1.0 - s1
        val c2 = r2 * s1
        val c3 = 1.0 - c1 - c2
        // The attribute count follows a1, so a2 and a3 need at least as many entries.
        return (x1 * c1 + x2 * c2 + x3 * c3) to a1.indices.map { a1[it] * c1 + a2[it] * c2 + a3[it] * c3 }
    }
}
