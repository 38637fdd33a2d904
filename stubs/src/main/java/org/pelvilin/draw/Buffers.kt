// Stand-in for the framework's vertex and shader-storage buffers: CPU-side bytes only (writes and reads are real, GPU work never changes them); the std430 layout is computed for real.
package org.pelvilin.draw

import org.pelvilin.math.IntVector4
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3
import org.pelvilin.math.Vector4
import java.nio.ByteBuffer
import java.nio.ByteOrder

private fun newStorage(size: Int): ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder())

/** Writes values one after another, tightly packed, into a buffer's bytes; writes past the end are dropped. */
class BufferWriter(private val bytes: ByteBuffer) {
    private var position = 0

    private fun room(n: Int) = position + n <= bytes.capacity()

    fun write(v: Float) {
        if (room(4)) bytes.putFloat(position, v)
        position += 4
    }

    private fun write(v: Int) {
        if (room(4)) bytes.putInt(position, v)
        position += 4
    }

    private fun write(v: Double) = write(v.toFloat())
    fun write(v: Vector2) { write(v.x); write(v.y) }
    fun write(v: Vector3) { write(v.x); write(v.y); write(v.z) }
    fun write(v: Vector4) { write(v.x); write(v.y); write(v.z); write(v.w) }
    fun write(v: IntVector4) { write(v.x); write(v.y); write(v.z); write(v.w) }

    /** Column by column. */
    fun write(m: Matrix44) {
        for (c in 0 until 4) write(m[c])
    }
}

/** Reads values one after another, tightly packed, from a buffer's bytes. */
class BufferReader(private val bytes: ByteBuffer) {
    private var position = 0

    fun rewind() {
        position = 0
    }

    fun readFloat(): Float = bytes.getFloat(position).also { position += 4 }
    private fun readInt(): Int = bytes.getInt(position).also { position += 4 }
    fun readVector2() = Vector2(readFloat().toDouble(), readFloat().toDouble())
    fun readVector3() = Vector3(readFloat().toDouble(), readFloat().toDouble(), readFloat().toDouble())
    fun readVector4() = Vector4(readFloat().toDouble(), readFloat().toDouble(), readFloat().toDouble(), readFloat().toDouble())
    fun readIntVector4() = IntVector4(readInt(), readInt(), readInt(), readInt())
}

/** The host-side copy of a buffer; since nothing runs on a GPU, it always equals the written bytes. */
class BufferShadow internal constructor(private val bytes: ByteBuffer) {
    fun download() {}
    fun reader() = BufferReader(bytes)
}

// -- vertex buffers ----------------------------------------------------------------------------

enum class VertexElementType(val sizeInBytes: Int) {
    VECTOR2_FLOAT32(8), VECTOR3_FLOAT32(12), VECTOR4_FLOAT32(16), MATRIX44_FLOAT32(64), VECTOR4_UINT32(16),
}

data class VertexElement(val attribute: String, val offset: Int, val type: VertexElementType, val arraySize: Int)

class VertexFormat {
    val items = mutableListOf<VertexElement>()

    /** Bytes per vertex. */
    val size: Int get() = items.sumOf { it.type.sizeInBytes * it.arraySize }

    private fun floats(n: Int) = when (n) {
        2 -> VertexElementType.VECTOR2_FLOAT32
        3 -> VertexElementType.VECTOR3_FLOAT32
        else -> error("unsupported dimension $n")
    }

    fun attribute(name: String, type: VertexElementType, arraySize: Int = 1) {
        items.add(VertexElement(name, size, type, arraySize))
    }

    fun position(dimensions: Int) = attribute("position", floats(dimensions))
    fun normal(dimensions: Int) = attribute("normal", floats(dimensions))
    fun textureCoordinate(dimensions: Int) = attribute("texCoord0", floats(dimensions))

    override fun toString() = "VertexFormat(${items.joinToString { "${it.attribute}:${it.type}" + if (it.arraySize > 1) "[${it.arraySize}]" else "" }})"
}

fun vertexFormat(builder: VertexFormat.() -> Unit) = VertexFormat().apply(builder)

class VertexBuffer(val vertexFormat: VertexFormat, val vertexCount: Int) {
    private val bytes = newStorage(vertexFormat.size * vertexCount)
    val shadow = BufferShadow(bytes)
    var closed = false
        private set

    /** Writes from the first vertex on. */
    fun put(putter: BufferWriter.() -> Unit) {
        BufferWriter(bytes).putter()
    }

    /** A shader-storage view on the same bytes. */
    fun shaderStorageBufferView() = ShaderStorageBuffer(ShaderStorageFormat(), bytes)

    fun close() {
        closed = true
    }

    override fun toString() = "VertexBuffer($vertexCount vertices, $vertexFormat)"
}

fun vertexBuffer(vertexFormat: VertexFormat, vertexCount: Int) = VertexBuffer(vertexFormat, vertexCount)

// -- shader storage buffers (std430) ------------------------------------------------------------

enum class BufferPrimitiveType(val sizeInBytes: Int, val alignmentInBytes: Int) {
    INT32(4, 4), FLOAT32(4, 4), VECTOR2_FLOAT32(8, 8), VECTOR3_FLOAT32(12, 16), VECTOR4_INT32(16, 16), VECTOR4_FLOAT32(16, 16),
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

    /** Writes values from the start, tightly packed. */
    fun put(putter: BufferWriter.() -> Unit) {
        BufferWriter(bytes).putter()
    }

    /** Copies the buffer's bytes into [target] from its position; the position is left unchanged. */
    fun read(target: ByteBuffer) {
        val p = target.position()
        val n = minOf(target.remaining(), bytes.capacity())
        for (i in 0 until n) target.put(p + i, bytes.get(i))
    }

    override fun toString() = "ShaderStorageBuffer(${bytes.capacity()} bytes)"
}

fun shaderStorageBuffer(format: ShaderStorageFormat) = ShaderStorageBuffer(format, newStorage(format.size))
