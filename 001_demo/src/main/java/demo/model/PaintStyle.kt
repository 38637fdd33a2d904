package demo.model

import com.typesafe.config.ConfigFactory
import filewatcher.programWatchFile
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.hocon.Hocon
import org.pelvilin.Program

/**
 * A shader for paints, read from paints/<name>.conf. The four shader texts go into a shade style;
 * [parameters] are animated per paint, [inputs] name the images a paint binds.
 * "fragmentTransform" is required.
 */
@Serializable
data class PaintStyle(
    val vertexPreamble: String = "",
    val vertexTransform: String = "",
    val fragmentPreamble: String = "",
    val fragmentTransform: String,
    val parameters: Map<String, Parameter> = emptyMap(),
    val inputs: Map<String, Input> = emptyMap(),
) {
    /**
     * An image input of a shader; "type" is required.
     */
    @Serializable
    data class Input(
        /** "image" for a single image, "images" for an array of them */
        val type: String,
    )

    companion object {
        fun loadFromHocon(file: File): PaintStyle {
            // Typesafe Config parses a missing file as an empty config, so fail here with the
            // path.
            require(file.exists()) { "'${file.absolutePath}' does not exist" }
            val config = ConfigFactory.parseFile(file)
            return Hocon.decodeFromConfig(serializer(), config)
        }

        /**
         * Returns a watcher that gives the latest PaintStyle and reloads it when the file changes.
         */
        fun watch(program: Program, demo: Demo, file: File): () -> PaintStyle =
            program.programWatchFile(file, onChange = { loadFromHocon(it) })
    }
}
