package demo.model

import kotlinx.serialization.Serializable

/**
 * Only index is required when decoding; a missing camera decodes as null and missing objects as an
 * empty list.
 */
@Serializable
class Layer(
    val index: Int,
    val camera: Camera? = null,
    val objects: List<Object> = emptyList(),
) {

    /**
     * curves is the only property without a default, so decoding fails when it is absent. Every
     * other field may be omitted and falls back to null or its listed default.
     */
    @Serializable
    class Object(
        val selector: Selector? = null,
        val type: Camera.CameraType? = null,
        val name: String? = null,
        val parent: String? = null,
        val kind: String = "",
        val opacity: Double? = null,
        val keyframes: List<Double>? = null,
        val blur: Double? = null,
        val offsets: List<Double>? = null,
        val scale: Double? = null,
        val tag: String? = null,
        val note: String? = null,
        val points: List<Double>? = null,
        override val curves: Map<String, String>,
        override val repetitions: Repetitions = Repetitions(),
        override val attributes: Attributes = Attributes(),
        override val colors: Map<String, String> = emptyMap(),
        override val links: Map<String, String> = emptyMap(),
        override val masks: Map<String, String> = emptyMap(),
        override val effects: Map<String, String> = emptyMap(),
        val mode: String? = null,
        val paint: Paint? = null,
        val instances: Instances? = null,
        val layers: List<String>? = null,
        val align: TextAlign? = null,
        val lines: List<String>? = null,
        val width: Double? = null,
        val height: Double? = null,
        val label: String? = null,
    ) : Cascadable<Object> {

        // Serialized by the enclosing class's generated enum serializer.
        enum class TextAlign { LEFT, CENTER, RIGHT }
    }
}
