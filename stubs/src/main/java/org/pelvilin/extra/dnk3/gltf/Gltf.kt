// Stand-in for the framework's glTF loader: reads .gltf (JSON) and .glb (JSON and binary chunks) files and their accessors.
package org.pelvilin.extra.dnk3.gltf

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A loaded glTF document: its JSON and its buffers (little endian). */
class GltfFile(val file: File, val json: JsonObject, val buffers: List<ByteBuffer>) {
    fun array(key: String): List<JsonObject> = (json[key] as? JsonArray)?.map { it.jsonObject } ?: emptyList()

    /** Elements of accessor [index], each as its components; normalized integers are mapped to 0..1 / -1..1. */
    fun accessor(index: Int): List<DoubleArray> {
        val a = array("accessors")[index]
        val count = a.int("count")!!
        val size = when (a["type"]!!.jsonPrimitive.content) {
            "SCALAR" -> 1; "VEC2" -> 2; "VEC3" -> 3; "VEC4" -> 4; "MAT2" -> 4; "MAT3" -> 9; "MAT4" -> 16
            else -> error("unknown accessor type in ${file.name}")
        }
        // The glTF format lets an accessor hold a sparse object whose indices and values replace
        // some of its elements. This stub never reads that object, so those elements keep the
        // buffer data, or zeros when the accessor has no buffer view.
        val viewIndex = a.int("bufferView") ?: return List(count) { DoubleArray(size) }
        val view = array("bufferViews")[viewIndex]
        val type = a.int("componentType")!!
        val bytes = when (type) { 5120, 5121 -> 1; 5122, 5123 -> 2; else -> 4 }
        val normalized = a["normalized"]?.jsonPrimitive?.content == "true"
        val buffer = buffers[view.int("buffer")!!]
        val base = (view.int("byteOffset") ?: 0) + (a.int("byteOffset") ?: 0)
        val stride = view.int("byteStride") ?: (bytes * size)
        return List(count) { i ->
            DoubleArray(size) { c ->
                val o = base + i * stride + c * bytes
                when (type) {
                    5120 -> buffer.get(o).toDouble().let { if (normalized) maxOf(it / 127.0, -1.0) else it }
                    5121 -> (buffer.get(o).toInt() and 0xff).toDouble().let { if (normalized) it / 255.0 else it }
                    5122 -> buffer.getShort(o).toDouble().let { if (normalized) maxOf(it / 32767.0, -1.0) else it }
                    5123 -> (buffer.getShort(o).toInt() and 0xffff).toDouble().let { if (normalized) it / 65535.0 else it }
                    5125 -> (buffer.getInt(o).toLong() and 0xffffffffL).toDouble()
                    else -> buffer.getFloat(o).toDouble()
                }
            }
        }
    }
}

internal fun JsonObject.int(key: String): Int? = this[key]?.jsonPrimitive?.int
internal fun JsonElement.doubles(): List<Double> = jsonArray.map { it.jsonPrimitive.double }

private fun ByteBuffer.le(): ByteBuffer = order(ByteOrder.LITTLE_ENDIAN)

fun loadGltfFromFile(file: File): GltfFile {
    val bytes = file.readBytes()
    val data = ByteBuffer.wrap(bytes).le()
    var jsonText: String
    var bin: ByteBuffer? = null
    if (bytes.size >= 12 && data.getInt(0) == 0x46546C67) {
        // binary glTF: a 12-byte header, then chunks of (length, type, data)
        var offset = 12
        jsonText = ""
        while (offset + 8 <= bytes.size) {
            val length = data.getInt(offset)
            val type = data.getInt(offset + 4)
            if (type == 0x4E4F534A) jsonText = String(bytes, offset + 8, length, Charsets.UTF_8)
            if (type == 0x004E4942) bin = ByteBuffer.wrap(bytes, offset + 8, length).slice().le()
            offset += 8 + length
        }
    } else {
        jsonText = String(bytes, Charsets.UTF_8)
    }
    val json = Json.parseToJsonElement(jsonText).jsonObject
    val buffers = (json["buffers"] as? JsonArray)?.map { it.jsonObject }?.map { b ->
        val uri = b["uri"]?.jsonPrimitive?.content
        when {
            uri == null -> bin ?: error("no binary chunk in ${file.name}")
            uri.startsWith("data:") -> ByteBuffer.wrap(Base64.getDecoder().decode(uri.substringAfter(","))).le()
            else -> ByteBuffer.wrap(File(file.parentFile, java.net.URLDecoder.decode(uri, "UTF-8")).readBytes()).le()
        }
    } ?: emptyList()
    return GltfFile(file, json, buffers)
}
