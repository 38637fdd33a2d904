/*
 * Defines a serializable kernel description and loads it from a HOCON file via
 * kotlinx.serialization; computeTransform and buffers have no defaults, so the file must supply
 * them.
 */
package demo.model

import com.typesafe.config.ConfigFactory
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.hocon.Hocon

@Serializable
class Kernel(
    val computePreamble: String = "",
    val computeTransform: String,
    val parameters: Map<String, Parameter> = emptyMap(),
    val inputs: Map<String, PaintStyle.Input> = emptyMap(),
    val buffers: Map<String, String>,
) {
    companion object {
        fun loadFromHocon(file: File): Kernel {
            // A missing file fails here with an IllegalArgumentException naming its absolute path.
            require(file.exists()) { "'${file.absolutePath}' does not exist" }
            val config = ConfigFactory.parseFile(file)
            return Hocon.decodeFromConfig(serializer(), config)
        }
    }
}
