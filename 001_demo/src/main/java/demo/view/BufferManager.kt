/*
 * Builds shader storage formats and buffers on demand by name from compute/buffers.conf. A buffer
 * lookup resolves its format through formats. Both maps read definitions through
 * bufferDefinitions. When the config is missing at construction, the definitions are empty and
 * every lookup fails.
 */
package demo.view

import demo.model.Buffers
import demo.model.Demo
import filewatcher.watchFile
import java.io.File
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.pelvilin.Program
import org.pelvilin.draw.BufferPrimitiveType
import org.pelvilin.draw.ShaderStorageBuffer
import org.pelvilin.draw.ShaderStorageFormat
import org.pelvilin.draw.shaderStorageBuffer
import org.pelvilin.draw.shaderStorageFormat

class BufferManager : KoinComponent {
    val demo by inject<Demo>()
    val program by inject<Program>()

    /**
     * An unknown format name raises an error instead of yielding null.
     */
    val formats = LazyMap<String, ShaderStorageFormat> { key ->
        val format = bufferDefinitions().formats[key] ?: error("unknown format '${key}'")
        shaderStorageFormat {
            for (field in format.fields) {
                // The when is used as an expression, so it must cover all four field types, and a
                // new type needs a case here.
                val dtype = when (field.type) {
                    Buffers.BufferFormat.FormatField.FieldType.INT -> BufferPrimitiveType.INT32
                    Buffers.BufferFormat.FormatField.FieldType.FLOAT -> BufferPrimitiveType.FLOAT32
                    Buffers.BufferFormat.FormatField.FieldType.VEC4 -> BufferPrimitiveType.VECTOR4_FLOAT32
                    Buffers.BufferFormat.FormatField.FieldType.IVEC4 -> BufferPrimitiveType.VECTOR4_INT32
                }
                primitive(field.name, dtype, field.arraySize)
            }
        }
    }

    val buffers = LazyMap<String, ShaderStorageBuffer> { key ->
        val def = bufferDefinitions().buffers[key] ?: error("unknown buffer '$key")
        // A definition that names an unknown format fails here with the format error.
        val format = formats[def.format]
        shaderStorageBuffer(format)
    }

    val bufferConfig = File(demo.dataBase, "compute/buffers.conf")

    // Watched definitions when the config file exists, otherwise a fixed empty set.
    val bufferDefinitions: () -> Buffers = if (bufferConfig.exists()) {
        // Existence is checked once at construction, so a config file created later is not picked
        // up.
        watchFile(program, bufferConfig) {
            Buffers.loadFromHocon(it)
        }
    } else {
        // The semicolon keeps the lambda below from being parsed as a trailing lambda argument to
        // the Buffers call.
        val buffers = Buffers(emptyMap(), emptyMap());
        {
            buffers
        }
    }
}
