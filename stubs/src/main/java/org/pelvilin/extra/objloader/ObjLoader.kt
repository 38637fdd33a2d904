// Stand-in for the framework's OBJ loader: parses Wavefront OBJ text (v, vt, vn, f) into mesh data, computed for real.
package org.pelvilin.extra.objloader

import org.pelvilin.extra.mesh.IndexedPolygon
import org.pelvilin.extra.mesh.MeshData
import org.pelvilin.extra.mesh.VertexData
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3
import java.io.File

/** The parsed file: all vertices and the faces, in file order. */
class CompoundMeshData(private val vertexData: VertexData, private val polygons: List<IndexedPolygon>) {
    fun toMeshData() = MeshData(vertexData, polygons)
}

fun loadOBJMeshData(file: File): CompoundMeshData {
    val positions = mutableListOf<Vector3>()
    val textureCoords = mutableListOf<Vector2>()
    val normals = mutableListOf<Vector3>()
    val polygons = mutableListOf<IndexedPolygon>()
    // 1-based indices; negative ones count back from the latest vertex
    fun index(token: String?, count: Int) = token?.takeIf { it.isNotEmpty() }?.toInt()?.let { if (it < 0) count + it else it - 1 }
    file.forEachLine { line ->
        val t = line.trim().split(Regex("\\s+"))
        when (t[0]) {
            "v" -> positions.add(Vector3(t[1].toDouble(), t[2].toDouble(), t[3].toDouble()))
            "vt" -> textureCoords.add(Vector2(t[1].toDouble(), t.getOrNull(2)?.toDouble() ?: 0.0))
            "vn" -> normals.add(Vector3(t[1].toDouble(), t[2].toDouble(), t[3].toDouble()))
            "f" -> {
                val corners = t.drop(1).map { it.split("/") }
                val p = corners.map { index(it[0], positions.size)!! }
                val tc = corners.mapNotNull { index(it.getOrNull(1), textureCoords.size) }
                val n = corners.mapNotNull { index(it.getOrNull(2), normals.size) }
                polygons.add(IndexedPolygon(p, tc, emptyList(), n, emptyList(), emptyList()))
            }
        }
    }
    return CompoundMeshData(VertexData(positions, textureCoords, normals), polygons)
}

@JvmName("loadOBJMeshDataExtension")
fun File.loadOBJMeshData(): CompoundMeshData = loadOBJMeshData(this)
