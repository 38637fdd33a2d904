package demo.model

import com.typesafe.config.ConfigFactory
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.hocon.Hocon

/**
 * The demo's own settings, read from demo.conf in its data folder. "duration" and "music" are required.
 */
@Serializable
data class Demo(
    /**
     * Length of the demo in audio seconds
     */
    val duration: Double,
    /**
     * Demo time units per audio second
     */
    val timeScale: Double = 1.0,
    /**
     * The music file, relative to the data folder
     */
    val music: String,
    /**
     * The data folder holding layers/, post/, paints/, assets/ and the settings
     */
    @Transient
    val dataBase: File = File("."),
) {
    /**
     * Asset names are paths relative to this folder.
     */
    val assetPath: File get() = File(dataBase, "assets")

    companion object {
        /**
         * Loads a [Demo] from a HOCON file; its folder becomes the data folder.
         */
        fun loadFromHocon(file: File): Demo {
            // Typesafe Config parses a missing file as an empty config, so fail here with the
            // path.
            require(file.exists()) { "'${file.absolutePath}' does not exist" }
            val config = ConfigFactory.parseFile(file)
            return Hocon.decodeFromConfig(serializer(), config).copy(dataBase = file.absoluteFile.parentFile)
        }
    }
}
