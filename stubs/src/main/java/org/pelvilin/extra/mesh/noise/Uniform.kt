// Stand-in for the framework's mesh sampling: points spread uniformly over the mesh surface (area-weighted), computed for real.
package org.pelvilin.extra.mesh.noise

import org.pelvilin.extra.mesh.MeshData
import org.pelvilin.extra.mesh.triangles
import org.pelvilin.math.Vector3
import kotlin.random.Random

fun MeshData.uniform(count: Int, random: Random = Random.Default): List<Vector3> {
    val corners = triangles().map { (p, i1, i2) ->
        Triple(vertexData.positions[p.positions[0]], vertexData.positions[p.positions[i1]], vertexData.positions[p.positions[i2]])
    }
    val cumulative = DoubleArray(corners.size)
    var total = 0.0
    corners.forEachIndexed { i, (a, b, c) ->
        total += (b - a).cross(c - a).length / 2.0
        cumulative[i] = total
    }
    if (count <= 0 || total == 0.0) return emptyList()
    return List(count) {
        val r = random.nextDouble() * total
        val i = cumulative.binarySearch(r).let { if (it < 0) -it - 1 else it }.coerceAtMost(corners.lastIndex)
        val (a, b, c) = corners[i]
        var u = random.nextDouble()
        var v = random.nextDouble()
        if (u + v > 1.0) { u = 1.0 - u; v = 1.0 - v }
        a + (b - a) * u + (c - a) * v
    }
}
