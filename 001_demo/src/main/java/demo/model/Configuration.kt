package demo.model

import com.typesafe.config.ConfigFactory
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.hocon.Hocon

/**
 * Player settings, read from configuration.conf in the data folder. "target" is required.
 */
@Serializable
data class Configuration(
    val target: Target,
) {
    /**
     * The size of the render targets, in pixels
     */
    @Serializable
    data class Target(
        val width: Int,
        val height: Int,
    )

    companion object {
        fun loadFromHocon(file: File): Configuration {
            // Typesafe Config parses a missing file as an empty config, so fail here with the
            // path.
            require(file.exists()) { "'${file.absolutePath}' does not exist" }
            val config = ConfigFactory.parseFile(file)
            return Hocon.decodeFromConfig(serializer(), config)
        }
    }
}
