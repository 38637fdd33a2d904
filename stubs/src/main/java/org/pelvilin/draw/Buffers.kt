// Stand-in for the framework's vertex and shader-storage buffers: CPU-side bytes only (writes and reads are real, GPU work never changes them); the std430 layout is computed for real.
package org.pelvilin.draw

import org.pelvilin.color.ColorRGBa
import org.pelvilin.math.IntVector4
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3
import org.pelvilin.math.Vector4
import java.nio.ByteBuffer
import java.nio.ByteOrder

private fun newStorage(size: Int): ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder())

/** Writes values one after another, tightly packed, into a buffer's bytes; writes past the end are dropped. */
class BufferWriter(private val bytes: ByteBuffer, start: Int = 0) {
    var position = start

    private fun room(n: Int) = position + n <= bytes.capacity()

    fun write(v: Float) {
        if (room(4)) bytes.putFloat(position, v)
        position += 4
    }

    fun write(v: Int) {
        if (room(4)) bytes.putInt(position, v)
        position += 4
    }

    fun write(v: Double) = write(v.toFloat())
    fun write(v: Vector2) { write(v.x); write(v.y) }
    fun write(v: Vector3) { write(v.x); write(v.y); write(v.z) }
    fun write(v: Vector4) { write(v.x); write(v.y); write(v.z); write(v.w) }
    fun write(v: IntVector4) { write(v.x); write(v.y); write(v.z); write(v.w) }
    fun write(c: ColorRGBa) { write(c.r); write(c.g); write(c.b); write(c.alpha) }

    /** Column by column. */
    fun write(m: Matrix44) {
        for (c in 0 until 4) write(m[c])
    }
}

/** Reads values one after another, tightly packed, from a buffer's bytes. */
class BufferReader(private val bytes: ByteBuffer) {
    var position = 0

    fun rewind() {
        position = 0
    }

    fun readFloat(): Float = bytes.getFloat(position).also { position += 4 }
    fun readInt(): Int = bytes.getInt(position).also { position += 4 }
    fun readVector2() = Vector2(readFloat().toDouble(), readFloat().toDouble())
    fun readVector3() = Vector3(readFloat().toDouble(), readFloat().toDouble(), readFloat().toDouble())
    fun readVector4() = Vector4(readFloat().toDouble(), readFloat().toDouble(), readFloat().toDouble(), readFloat().toDouble())
    fun readIntVector4() = IntVector4(readInt(), readInt(), readInt(), readInt())
    fun readMatrix44(): Matrix44 {
        val c = List(4) { readVector4() }
        return Matrix44.fromColumnVectors(c[0], c[1], c[2], c[3])
    }
}

/** The host-side copy of a buffer; since nothing runs on a GPU, it always equals the written bytes. */
class BufferShadow internal constructor(private val bytes: ByteBuffer) {
    fun download() {}
    fun upload() {}
    fun reader() = BufferReader(bytes)
    fun writer() = BufferWriter(bytes)
}

private fun copyBytes(from: ByteBuffer, fromOffset: Int, to: ByteBuffer) {
    val p = to.position()
    val n = minOf(to.remaining(), from.capacity() - fromOffset)
    for (i in 0 until n) to.put(p + i, from.get(fromOffset + i))
}

// -- vertex buffers ----------------------------------------------------------------------------

enum class VertexElementType(val componentCount: Int, val sizeInBytes: Int) {
    FLOAT32(1, 4), VECTOR2_FLOAT32(2, 8), VECTOR3_FLOAT32(3, 12), VECTOR4_FLOAT32(4, 16),
    MATRIX33_FLOAT32(9, 36), MATRIX44_FLOAT32(16, 64),
    INT32(1, 4), UINT32(1, 4), VECTOR4_INT32(4, 16), VECTOR4_UINT32(4, 16),
    UINT8(1, 1), VECTOR4_UINT8(4, 4), UINT16(1, 2), VECTOR4_UINT16(4, 8),
}

data class VertexElement(val attribute: String, val offset: Int, val type: VertexElementType, val arraySize: Int)

class VertexFormat {
    val items = mutableListOf<VertexElement>()

    /** Bytes per vertex. */
    val size: Int get() = items.sumOf { it.type.sizeInBytes * it.arraySize }

    private fun floats(n: Int) = when (n) {
        1 -> VertexElementType.FLOAT32
        2 -> VertexElementType.VECTOR2_FLOAT32
        3 -> VertexElementType.VECTOR3_FLOAT32
        4 -> VertexElementType.VECTOR4_FLOAT32
        else -> error("unsupported dimension $n")
    }

    fun attribute(name: String, type: VertexElementType, arraySize: Int = 1) {
        items.add(VertexElement(name, size, type, arraySize))
    }

    fun position(dimensions: Int) = attribute("position", floats(dimensions))
    fun normal(dimensions: Int) = attribute("normal", floats(dimensions))
    fun textureCoordinate(dimensions: Int = 2, index: Int = 0) = attribute("texCoord$index", floats(dimensions))
    fun color(dimensions: Int) = attribute("color", floats(dimensions))

    override fun toString() = "VertexFormat(${items.joinToString { "${it.attribute}:${it.type}" + if (it.arraySize > 1) "[${it.arraySize}]" else "" }})"
}

fun vertexFormat(builder: VertexFormat.() -> Unit) = VertexFormat().apply(builder)

class VertexBuffer(val vertexFormat: VertexFormat, val vertexCount: Int) {
    private val bytes = newStorage(vertexFormat.size * vertexCount)
    val shadow = BufferShadow(bytes)
    var closed = false
        private set

    /** Writes from vertex [elementOffset] on. */
    fun put(elementOffset: Int = 0, putter: BufferWriter.() -> Unit): Int {
        val w = BufferWriter(bytes, elementOffset * vertexFormat.size)
        w.putter()
        return (w.position - elementOffset * vertexFormat.size) / maxOf(1, vertexFormat.size)
    }

    /** Copies [data] (from its position to its limit) into the buffer at byte [offset]. */
    fun write(data: ByteBuffer, offset: Int = 0) {
        val n = minOf(data.remaining(), bytes.capacity() - offset)
        for (i in 0 until n) bytes.put(offset + i, data.get(data.position() + i))
    }

    fun read(data: ByteBuffer, offset: Int = 0) = copyBytes(bytes, offset, data)

    /** A shader-storage view on the same bytes. */
    fun shaderStorageBufferView() = ShaderStorageBuffer(ShaderStorageFormat(), bytes)

    fun close() {
        closed = true
    }

    fun destroy() = close()

    override fun toString() = "VertexBuffer($vertexCount vertices, $vertexFormat)"
}

fun vertexBuffer(vertexFormat: VertexFormat, vertexCount: Int) = VertexBuffer(vertexFormat, vertexCount)

// -- shader storage buffers (std430) ------------------------------------------------------------

enum class BufferPrimitiveType(val sizeInBytes: Int, val alignmentInBytes: Int) {
    BOOLEAN(4, 4), INT32(4, 4), UINT32(4, 4), FLOAT32(4, 4),
    VECTOR2_INT32(8, 8), VECTOR2_UINT32(8, 8), VECTOR2_FLOAT32(8, 8),
    VECTOR3_INT32(12, 16), VECTOR3_UINT32(12, 16), VECTOR3_FLOAT32(12, 16),
    VECTOR4_INT32(16, 16), VECTOR4_UINT32(16, 16), VECTOR4_FLOAT32(16, 16),
    MATRIX22_FLOAT32(16, 8), MATRIX33_FLOAT32(48, 16), MATRIX44_FLOAT32(64, 16),
}

private fun roundUp(n: Int, alignment: Int) = (n + alignment - 1) / alignment * alignment

/** A member of a shader-storage format: a primitive or a struct, possibly an array, placed by std430 rules. */
sealed class ShaderStorageElement(val name: String, val arraySize: Int) {
    abstract val alignment: Int
    abstract val elementSize: Int

    /** Distance between array elements. */
    val stride: Int get() = roundUp(elementSize, alignment)
    val size: Int get() = if (arraySize == 1) elementSize else stride * arraySize
    var offset = 0
        internal set
}

class ShaderStoragePrimitive(name: String, val type: BufferPrimitiveType, arraySize: Int) : ShaderStorageElement(name, arraySize) {
    override val alignment get() = type.alignmentInBytes
    override val elementSize get() = type.sizeInBytes
}

class ShaderStorageStruct(val structName: String, name: String, arraySize: Int, val members: List<ShaderStorageElement>) :
    ShaderStorageElement(name, arraySize) {
    override val alignment get() = members.maxOfOrNull { it.alignment } ?: 4
    override val elementSize get() = roundUp(layout(members), alignment)
}

/** Places [members] one after another at their alignment; returns the end offset. */
private fun layout(members: List<ShaderStorageElement>): Int {
    var offset = 0
    for (m in members) {
        offset = roundUp(offset, m.alignment)
        m.offset = offset
        offset += m.size
    }
    return offset
}

class ShaderStorageFormat {
    val elements = mutableListOf<ShaderStorageElement>()

    fun primitive(name: String, type: BufferPrimitiveType, arraySize: Int = 1) {
        elements.add(ShaderStoragePrimitive(name, type, arraySize))
    }

    fun struct(structName: String, name: String, arraySize: Int = 1, builder: ShaderStorageFormat.() -> Unit) {
        elements.add(ShaderStorageStruct(structName, name, arraySize, ShaderStorageFormat().apply(builder).elements))
    }

    val alignment: Int get() = elements.maxOfOrNull { it.alignment } ?: 4

    /** Size in bytes, rounded up to the largest member alignment. */
    val size: Int get() = roundUp(layout(elements), alignment)

    override fun toString(): String {
        val sb = StringBuilder("ShaderStorageFormat(size=$size bytes, alignment=$alignment, std430)\n")
        fun describe(members: List<ShaderStorageElement>, end: Int, indent: String) {
            layout(members)
            var at = 0
            for (m in members) {
                if (m.offset > at) sb.append("${indent}offset ${at.toString().padStart(4)}  padding ${m.offset - at} bytes\n")
                val array = if (m.arraySize > 1) "[${m.arraySize}] (stride ${m.stride}, size ${m.size})" else " (size ${m.size})"
                when (m) {
                    is ShaderStoragePrimitive ->
                        sb.append("${indent}offset ${m.offset.toString().padStart(4)}  ${m.type} ${m.name}$array\n")
                    is ShaderStorageStruct -> {
                        sb.append("${indent}offset ${m.offset.toString().padStart(4)}  struct ${m.structName} ${m.name}$array, alignment ${m.alignment}\n")
                        describe(m.members, m.elementSize, "$indent    ")
                    }
                }
                at = m.offset + m.size
            }
            if (end > at) sb.append("${indent}offset ${at.toString().padStart(4)}  padding ${end - at} bytes\n")
        }
        describe(elements, size, "  ")
        return sb.toString().trimEnd()
    }
}

fun shaderStorageFormat(builder: ShaderStorageFormat.() -> Unit) = ShaderStorageFormat().apply(builder)

class ShaderStorageBuffer internal constructor(val format: ShaderStorageFormat, private val bytes: ByteBuffer) {
    val shadow = BufferShadow(bytes)

    /** Writes values from byte [offset] on, tightly packed. */
    fun put(offset: Int = 0, putter: BufferWriter.() -> Unit) {
        BufferWriter(bytes, offset).putter()
    }

    /** Copies the buffer's bytes into [target] from its position; the position is left unchanged. */
    fun read(target: ByteBuffer, offset: Int = 0) = copyBytes(bytes, offset, target)

    fun write(source: ByteBuffer, offset: Int = 0) {
        val n = minOf(source.remaining(), bytes.capacity() - offset)
        for (i in 0 until n) bytes.put(offset + i, source.get(source.position() + i))
    }

    fun clear() {
        for (i in 0 until bytes.capacity()) bytes.put(i, 0)
    }

    fun destroy() {}

    override fun toString() = "ShaderStorageBuffer(${bytes.capacity()} bytes)"
}

fun shaderStorageBuffer(format: ShaderStorageFormat) = ShaderStorageBuffer(format, newStorage(format.size))
