package demo.model

import com.typesafe.config.ConfigFactory
import java.io.File
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.hocon.Hocon

/**
 * "formats" may be left out of the HOCON and then decodes to an empty map. "buffers" has no
 * default, so decoding fails when it is absent.
 */
@Serializable
class Buffers(
    val formats: Map<String, BufferFormat> = emptyMap(),
    val buffers: Map<String, Buffer>
) {

    companion object {
        /**
         * Loads a [Buffers] from a [File] containing the model as HOCON.
         */
        @OptIn(ExperimentalSerializationApi::class)
        fun loadFromHocon(file: File): Buffers {
            // Checked first because ConfigFactory.parseFile treats a missing file as an empty
            // config by default. Without it, the failure would only show up later as a missing
            // "buffers" field. This reports the path instead, as an IllegalArgumentException.
            require(file.exists()) { "'${file.absolutePath}' does not exist"  }

            val config = ConfigFactory.parseFile(file)
            return Hocon.decodeFromConfig(serializer(), config)
        }
    }

    /**
     * A buffer of data
     */
    @Serializable
    data class Buffer(
        /**
         * The format that the buffer uses
         */
        val format: String
    )

    /**
     * A format for fields
     */
    @Serializable
    data class BufferFormat(
        /**
         * Fields inside the buffer
         */
        val fields: List<FormatField>
    ) {

        /**
         * A named field
         */
        @Serializable
        data class FormatField(
            val name: String,
            val type: FieldType,
            val arraySize: Int = 0
        ) {
            /**
             * The data type of a field
             */
            @Serializable
            enum class FieldType {
                /**
                 * A single float
                 */
                @SerialName("float")
                FLOAT,

                /**
                 * A single 32-bit integer
                 */
                @SerialName("int")
                INT,

                /**
                 * A 128-bit ivec4 (4 ints).
                 */
                @SerialName("ivec4")
                IVEC4,

                /**
                 * A 128-bit vec4 (4 floats).
                 */
                @SerialName("vec4")
                VEC4
            }
        }
    }
}
