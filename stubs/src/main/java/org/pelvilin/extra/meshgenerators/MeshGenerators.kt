// Stand-in for the framework's mesh generators: sphere and cylinder triangles written into a (drawn-nothing) vertex buffer.
package org.pelvilin.extra.meshgenerators

import org.pelvilin.draw.VertexBuffer
import org.pelvilin.draw.vertexBuffer
import org.pelvilin.draw.vertexFormat
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Two triangles per grid cell of (u, v) in [0, 1]², mapped to positions by [f]. */
private fun gridMesh(columns: Int, rows: Int, f: (Double, Double) -> Vector3): VertexBuffer {
    val buffer = vertexBuffer(vertexFormat {
        position(3)
        textureCoordinate(2)
    }, columns * rows * 6)
    buffer.put {
        for (j in 0 until rows) for (i in 0 until columns) {
            for ((di, dj) in listOf(0 to 0, 1 to 0, 1 to 1, 0 to 0, 1 to 1, 0 to 1)) {
                val u = (i + di).toDouble() / columns
                val v = (j + dj).toDouble() / rows
                write(f(u, v))
                write(Vector2(u, v))
            }
        }
    }
    return buffer
}

fun sphereMesh(sides: Int = 16, segments: Int = 16, radius: Double = 1.0): VertexBuffer =
    gridMesh(sides, segments) { u, v ->
        val a = u * 2 * PI
        val b = v * PI
        Vector3(cos(a) * sin(b), -cos(b), sin(a) * sin(b)) * radius
    }

/** Side wall along z, centred on the origin (no caps). */
fun cylinderMesh(sides: Int = 16, segments: Int = 16, radius: Double = 1.0, length: Double = 1.0): VertexBuffer =
    gridMesh(sides, segments) { u, v ->
        val a = u * 2 * PI
        Vector3(cos(a) * radius, sin(a) * radius, (v - 0.5) * length)
    }
