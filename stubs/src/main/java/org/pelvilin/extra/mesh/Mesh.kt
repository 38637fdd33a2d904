// Stand-in for the framework's mesh data: indexed polygons over vertex lists, their wireframe and a (drawn-nothing) vertex buffer.
package org.pelvilin.extra.mesh

import org.pelvilin.draw.VertexBuffer
import org.pelvilin.draw.vertexBuffer
import org.pelvilin.draw.vertexFormat
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3

class VertexData(
    val positions: List<Vector3> = emptyList(),
    val textureCoords: List<Vector2> = emptyList(),
    val normals: List<Vector3> = emptyList()
)

/** Indices into the vertex lists, one list per attribute (empty when the polygon has none). */
class IndexedPolygon(
    val positions: List<Int>,
    val textureCoords: List<Int>,
    val colors: List<Int>,
    val normals: List<Int>,
    val tangents: List<Int>,
    val bitangents: List<Int>
)

class MeshData(val vertexData: VertexData, val polygons: List<IndexedPolygon>)

/** Triangle fans of every polygon, as polygon and corner indices. */
internal fun MeshData.triangles(): List<Triple<IndexedPolygon, Int, Int>> =
    polygons.flatMap { p -> (1 until p.positions.size - 1).map { Triple(p, it, it + 1) } }

/** The corner positions of every polygon. */
fun MeshData.wireframe(): List<List<Vector3>> = polygons.map { p -> p.positions.map { vertexData.positions[it] } }

/** Position and texture coordinate of each triangle corner. */
fun MeshData.toVertexBuffer(): VertexBuffer {
    val triangles = triangles()
    val buffer = vertexBuffer(vertexFormat {
        position(3)
        textureCoordinate(2)
    }, triangles.size * 3)
    buffer.put {
        for ((p, i1, i2) in triangles) {
            for (i in intArrayOf(0, i1, i2)) {
                write(vertexData.positions[p.positions[i]])
                write(p.textureCoords.getOrNull(i)?.let { vertexData.textureCoords[it] } ?: Vector2.ZERO)
            }
        }
    }
    return buffer
}
