package demo.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import java.util.UUID

/**
 * Only "time" has no default, so input without it fails to decode; every other key may be absent.
 */
@Serializable
class Layer(
    @SerialName("id") private val id: String? = null,
    @SerialName("time") private val time: Double,
    @SerialName("duration") private val duration: Double = 0.0,
    @SerialName("target") private val target: String? = null,
    @SerialName("fcurves") private val fcurves: Map<String, String> = emptyMap(),
    @SerialName("fonts") private val fonts: Map<String, Font> = emptyMap(),
) {

    /**
     * Transient fields need an initializer, so each constructed or decoded Layer gets a new random
     * uuid; it is never written to JSON and does not survive a save and reload.
     */
    @Transient
    private val uuid = UUID.randomUUID()


    /**
     * Every property has a default, so an empty JSON object decodes to an Object.
     */
    @Serializable
    class Object(
        @SerialName("selector") private val selector: Selector? = null,

        @SerialName("camera-type") private val cameraType: Camera.CameraType? = null,
        @SerialName("id") private val id: String? = null,
        @SerialName("parent-id") private val parentId: String? = null,
        @SerialName("prototype") private val prototype: String = "",
        @SerialName("time") private val time: Double? = null,
        @SerialName("times") private val times: List<Double>? = null,
        @SerialName("duration") private val duration: Double? = null,
        @SerialName("durations") private val durations: List<Double>? = null,
        @SerialName("speed") private val speed: Double? = null,
        @SerialName("type") private val type: String? = null,
        @SerialName("target") private val target: String? = null,
        @SerialName("assets") private val assets: List<String>? = null,
        @SerialName("fcurves") val fcurves: Map<String, String> = emptyMap(),
        @SerialName("repetitions") private val repetitions: Repetitions = Repetitions(),
        @SerialName("attributes") val attributes: Attributes = Attributes(),
        @SerialName("data") private val data: Map<String, String> = emptyMap(),
        @SerialName("functions") private val functions: Map<String, String> = emptyMap(),
        @SerialName("constants") private val constants: Map<String, Double> = emptyMap(),
        @SerialName("list-constants") private val listConstants: Map<String, List<Double>> = emptyMap(),
        @SerialName("paint") val paint: String? = null,
        @SerialName("paint-overrides") private val paintOverrides: Paint? = null,
        @SerialName("instances") private val instances: Instances? = null,
        @SerialName("texts") private val texts: List<String>? = null,
        @SerialName("text-align") private val textAlign: TextAlign? = null,
        @SerialName("fonts") private val fonts: List<String>? = null,
        @SerialName("image-width") private val imageWidth: Double? = null,
        @SerialName("image-height") private val imageHeight: Double? = null,
        @SerialName("effect") private val effect: String? = null,
    ) : Cascadable<Object> {

        // Encoded as the lowercase names below; any other string under "text-align" fails
        // decoding.
        enum class TextAlign {
            @SerialName("left")
            LEFT,

            @SerialName("center")
            CENTER,

            @SerialName("right")
            RIGHT,
        }

        // Not serialized; always starts out empty.
        @Transient
        private val frame: Any? = null

        // As with Layer, each instance gets a fresh random uuid, so two Objects decoded from the
        // same JSON get different values.
        @Transient
        private val uuid = UUID.randomUUID()
    }
}
