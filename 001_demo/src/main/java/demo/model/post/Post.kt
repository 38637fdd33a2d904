package demo.model.post

import com.typesafe.config.ConfigFactory
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.hocon.Hocon

/**
 * The post-processing of post/post.conf: the fcurve "pipeline-index" picks one of [pipelines] by
 * index, and each name refers to an entry of [pipelineDefinitions]. "pipelines" and
 * "pipeline-definitions" are required.
 */
@Serializable
data class Post(
    val fcurves: Map<String, String> = emptyMap(),
    val pipelines: List<String>,
    @SerialName("pipeline-definitions")
    val pipelineDefinitions: Map<String, Pipeline>,
) {
    /**
     * Names the post file uses are left to the views, which evaluate functions against the
     * context when they render, so nothing needs replacing here.
     */
    fun resolve(context: (String) -> Any?): Post = this

    /**
     * A chain of effects run in order, each reading its inputs and writing its outputs (render
     * target names).
     */
    @Serializable
    data class Pipeline(
        val objects: List<Object> = emptyList(),
    ) {
        /**
         * One effect of a pipeline; "effect" is required.
         */
        @Serializable
        data class Object(
            override val effect: String,
            override val functions: Map<String, String> = emptyMap(),
            override val fcurves: Map<String, String> = emptyMap(),
            override val inputs: List<String> = emptyList(),
            override val outputs: List<String> = emptyList(),
        ) : IEffect
    }

    companion object {
        fun loadFromHocon(file: File): Post {
            // Typesafe Config parses a missing file as an empty config, so fail here with the
            // path.
            require(file.exists()) { "'${file.absolutePath}' does not exist" }
            val config = ConfigFactory.parseFile(file)
            return Hocon.decodeFromConfig(serializer(), config)
        }
    }
}
