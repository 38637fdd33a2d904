package demo.model

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigRenderOptions
import demo.model.post.IEffect
import filewatcher.programWatchFile
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.hocon.Hocon
import kotlinx.serialization.hocon.decodeFromConfig
import kotlinx.serialization.hocon.encodeToConfig
import org.pelvilin.Program

@Serializable
class Layer {
    /**
     * Loads, saves and watches Layer definitions in HOCON format
     */
    companion object {
        fun loadFromHocon(file: File) : Layer {
            // Fails with IllegalArgumentException before parsing.
            require(file.exists()) { "'${file.absolutePath}' does not exist" }
            val config = ConfigFactory.parseFile(file)
            val doc = Hocon.decodeFromConfig<Layer>(config)
            return doc
        }

        fun saveToHocon(layer: Layer, file: File) {
            val config = Hocon.encodeToConfig(layer)
            // Renders plain HOCON, not JSON, with no comments or origin annotations.
            val serialized = config.root().render(ConfigRenderOptions.defaults().setComments(false).setJson(false).setOriginComments(false))
            file.writeText(serialized)
        }

        /**
         * Each change reloads and resolves the file; any failure, even a missing file, is rethrown
         * with its path.
         */
        fun watch(program: Program, demo: Demo, selectorContext: (String) -> Any?, file: File) = program.programWatchFile(file, onChange = {
            try {
                val layer = loadFromHocon(file)
                layer.sourceFile = file
                layer.resolve(demo, selectorContext)
            } catch (e: Throwable) {
                throw RuntimeException("error while loading '${file.path}'", e)
            }
        })
    }

    /**
     * Defaults let entries omit functions, fcurves, inputs and outputs; they decode as empty.
     */
    @Serializable
    data class Effect(
        override val effect: String,
        override val functions: Map<String, String> = mapOf(),
        override val fcurves: Map<String, String> = mapOf(),
        override val inputs: List<String> = listOf(),
        override val outputs: List<String> = listOf(),
    ) : IEffect
}
