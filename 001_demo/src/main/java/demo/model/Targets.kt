package demo.model

import com.typesafe.config.ConfigFactory
import java.io.File
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.hocon.Hocon
import org.pelvilin.color.ColorRGBa

/**
 * The render targets of post/targets.conf, by name. "targets" is required.
 */
@Serializable
data class Targets(
    val targets: Map<String, Target>
) {
    companion object {
        fun loadFromHocon(file: File): Targets {
            // Typesafe Config parses a missing file as an empty config, so fail here with the
            // path.
            require(file.exists()) { "'${file.absolutePath}' does not exist" }
            val config = ConfigFactory.parseFile(file)
            return Hocon.decodeFromConfig(serializer(), config)
        }
    }

    /**
     * One render target. Each attachment in [names] takes the entry of [formats], [types] and
     * [clearColor] at its index, or the last entry of a shorter list; "names" is required.
     */
    @Serializable
    data class Target(
        val scale: Double = 1.0,
        /** 0 means no multisampling */
        val samples: Int = 0,
        val names: List<String>,
        val formats: List<Format> = listOf(Format.RGBA),
        val types: List<Type> = listOf(Type.UINT_8),
        val depth: DepthType = DepthType.NONE,
        /** written as [r, g, b, a]; null leaves that attachment uncleared */
        val clearColor: List<@Serializable(with = ColorRGBaSerializer::class) ColorRGBa?> = listOf(ColorRGBa(0.0, 0.0, 0.0, 0.0)),
        /** a target to copy this one into after rendering */
        val resolveTo: String? = null,
    ) {
        enum class Format {
            @SerialName("r") R,
            @SerialName("rg") RG,
            @SerialName("rgb") RGB,
            @SerialName("rgba") RGBA
        }

        enum class Type {
            @SerialName("uint8") UINT_8,
            @SerialName("uint8-srgb") UINT_8_SRGB,
            @SerialName("float16") FLOAT_16,
            @SerialName("float32") FLOAT_32
        }

        enum class DepthType {
            @SerialName("none") NONE,
            @SerialName("depth-stencil") DEPTH_STENCIL
        }
    }
}

/**
 * Reads and writes a colour as a list of 3 or 4 numbers; alpha defaults to 1.
 */
@OptIn(ExperimentalSerializationApi::class)
object ColorRGBaSerializer : KSerializer<ColorRGBa> {
    private val delegate = ListSerializer(Double.serializer())
    override val descriptor: SerialDescriptor = SerialDescriptor("demo.model.ColorRGBa", delegate.descriptor)

    override fun serialize(encoder: Encoder, value: ColorRGBa) =
        encoder.encodeSerializableValue(delegate, listOf(value.r, value.g, value.b, value.alpha))

    override fun deserialize(decoder: Decoder): ColorRGBa =
        decoder.decodeSerializableValue(delegate).let { ColorRGBa(it[0], it[1], it[2], it.getOrElse(3) { 1.0 }) }
}
