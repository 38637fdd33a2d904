package demo.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A layer with no fcurves key decodes to an empty map.
 */
@Serializable
class Layer(private val fcurves: Map<String, String> = emptyMap(),) {

    /**
     * Every field has a default, so partial paint data still decodes; null means unset. In the map
     * merges below, this paint's value wins on a duplicate key.
     */
    @Serializable
    data class Paint(
        val fcurves: Map<String, String> = emptyMap(),
        val inputs: Map<String, List<String>> = emptyMap(),
        val functions: Map<String, String> = emptyMap(),
        @SerialName("paint-style") val paintStyle: String? = null,
        @SerialName("depth-write") val depthWrite: Boolean? = null,
        @SerialName("depth-test") val depthTest: Boolean? = null
    ) : Cascadable<Paint> {
        // Entries and set values of this paint win over those of the lower one.
        override fun over(lower: Paint) = Paint(
            lower.fcurves + fcurves,
            lower.inputs + inputs,
            lower.functions + functions,
            over(paintStyle, lower.paintStyle),
            over(depthWrite, lower.depthWrite),
            over(depthTest, lower.depthTest),
        )
    }

}
