package demo.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class Layer(
    val target: String? = null,
) {
    @Serializable
    class Object(
        val opacity: Double? = 0.0,
        private val target: String? = null,
        val assetNames: List<String> = listOf("asset-not-specified"),
        val extras: Map<String, String> = emptyMap(),
        private val repetitions: Repetitions = Repetitions(1, "M0", "M1 h1"),
        val attributes: Attributes = Attributes(),
        val counters: Map<String, Double> = mapOf(
            "rn" to 1.0, "ri" to 0.0, "rt" to 0.0,
            "tn" to 1.0, "ti" to 0.0, "tt" to 0.0,
        ),
        val labels: Map<String, String> = emptyMap(),
        val textAlign: TextAlign = TextAlign.CENTER,
        private val instances: Instances? = null,
    ) : Cascadable<Object> {
        enum class TextAlign { LEFT, CENTER, RIGHT }

        /**
         * Excluded from serialization and never set by the constructor, so it must be assigned
         * after decoding or creation; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        @Transient
        lateinit var layer: Layer

        companion object {
            /**
             * Unlike the constructor defaults, every attribute source here is user rather than
             * null, target falls back to "layer", and instances stays null.
             */
            fun default_(layer: Layer): Object = Object(
                opacity = 0.0,
                target = layer.target ?: "layer",
                assetNames = listOf("asset-not-specified"),
                extras = emptyMap(),
                repetitions = Repetitions(1, "M0", "M1 h1"),
                attributes = Attributes(
                    Attributes.AttributeSource.user,
                    Attributes.AttributeSource.user,
                    Attributes.AttributeSource.user,
                ),
                counters = mapOf(
                    "rn" to 1.0, "ri" to 0.0, "rt" to 0.0,
                    "tn" to 1.0, "ti" to 0.0, "tt" to 0.0,
                ),
                labels = emptyMap(),
                textAlign = TextAlign.CENTER,
            )
        }

        /**
         * The JSON key for strokeWeight is "stroke-weight"; renaming the property keeps that key.
         */
        @Serializable
        data class Attributes(
            @SerialName("stroke-weight")
            val strokeWeight: AttributeSource? = null,
            val stroke: AttributeSource? = null,
            val fill: AttributeSource? = null,
        ) : Cascadable<Attributes> {
            /**
             * Constants are serialized by name, so the lowercase spelling is the wire form.
             */
            enum class AttributeSource { user, asset, modulate }

            /**
             * Each field cascades on its own, so one field can come from this object and another
             * from lower.
             */
            override fun over(lower: Attributes): Attributes =
                Attributes(
                    over(strokeWeight, lower.strokeWeight),
                    over(stroke, lower.stroke),
                    over(fill, lower.fill),
                )
        }

        @Serializable
        data class Instances(
            val count: Int?,
            val attributes: Map<String, String> = emptyMap(),
        ) : Cascadable<Instances> {
            // Entries of this instance win over those of the lower one.
            override fun over(lower: Instances): Instances =
                copy(
                    count = over(count, lower.count),
                    attributes = lower.attributes + attributes,
                )
        }
    }
}
