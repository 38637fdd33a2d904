/*
 * Checks area-weighted point sampling over lists of Triangle3d and TriangleWithAttributes3d. It
 * covers the spread of random points, the normals that come with them, evenly spaced sampling by
 * area threshold, and the attribute weights that match each sampled point.
 */
package lib

import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.pelvilin.math.Vector3
import org.pelvilin.math.Vector4

class Triangle3dTest {
    // areas 0.5 (at z = 0) and 2 (at z = 1), both facing +z
    private val small = Triangle3d(Vector3(0.0, 0.0, 0.0), Vector3(1.0, 0.0, 0.0), Vector3(0.0, 1.0, 0.0))
    private val large = Triangle3d(Vector3(0.0, 0.0, 1.0), Vector3(2.0, 0.0, 1.0), Vector3(0.0, 2.0, 1.0))

    /**
     * The leg length of the triangle comes from z: 1 for the small triangle at z = 0 and 2 for the
     * large one at z = 1. A 1E-9 tolerance allows for rounding.
     */
    private fun inside(p: Vector3) = p.x >= -1E-9 && p.y >= -1E-9 && p.x + p.y <= (if (p.z < 0.5) 1.0 else 2.0) + 1E-9

    @Test
    fun `uniform sampling spreads points over the triangles by area`() {
        val points = listOf(small, large).uniform(2000)
        assertEquals(2000, points.size)
        assertTrue(points.all { inside(it) && (abs(it.z) < 1E-9 || abs(it.z - 1.0) < 1E-9) })
        // The small triangle holds 0.5 of the total area of 2.5, one fifth, so about 400 of 2000
        // points are expected. 300..500 leaves room for randomness.
        assertTrue(points.count { it.z < 0.5 } in 300..500, "about a fifth on the small triangle")
        val withNormals = listOf(small, large).uniformWithNormals(10)
        // Both triangles face +z, so every normal must be exactly (0, 0, 1) within 1E-9.
        assertTrue(withNormals.all { inside(it.first) && it.second.distanceTo(Vector3(0.0, 0.0, 1.0)) < 1E-9 })
    }

    @Test
    fun `regular sampling places centroids at evenly spaced area thresholds`() {
        // thresholds 0, 0.5, 1, 1.5, 2 of the total area 2.5: one below the small triangle's area
        val points = listOf(small, large).regularWithNormals(5).map { it.first }
        // Regular sampling returns triangle centroids, not random points, so the list can be
        // compared exactly.
        assertEquals(listOf(small.centroid) + List(4) { large.centroid }, points)
    }

    @Test
    fun `points of triangles with attributes carry the attributes mixed by the same weights`() {
        val t = TriangleWithAttributes3d(
            small.x1, small.x2, small.x3,
            listOf(Vector4(1.0, 0.0, 0.0, 0.0)), listOf(Vector4(0.0, 1.0, 0.0, 0.0)), listOf(Vector4(0.0, 0.0, 1.0, 0.0))
        )
        // A right triangle with legs of 1 has area 0.5.
        assertEquals(0.5, t.area, 1E-9)
        listOf(t).uniform(50).forEach { (p, attributes) ->
            val w = attributes.single()
            // The vertex attributes are unit vectors and the vertices are at the origin, (1,0,0)
            // and (0,1,0). So the mixed attribute equals the weights, with w.y = p.x and w.z =
            // p.y, and the weights sum to 1.
            assertTrue(inside(p) && abs(w.y - p.x) < 1E-9 && abs(w.z - p.y) < 1E-9 && abs(w.x + w.y + w.z - 1.0) < 1E-9)
        }
    }
}
