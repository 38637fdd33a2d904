package demo.model

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class Layer(
    private val id: String?,
    private val time: Double,
    private val duration: Double,
    private val target: String?,
    private val fcurves: Map<String, String>,
    private val fonts: Map<String, Layer.Font> = mapOf()
) {
    /**
     * Not serialized, so every decoded Layer gets a fresh random uuid, and the same JSON never
     * gives equal uuids.
     */
    @Transient
    private val uuid = UUID.randomUUID()

    @Serializable
    data class Font(
        val name: String,
        val size: Double = 16.0,
        val contentScale: Double? = null
    )

    /**
     * frame is skipped by serialization, so it is always null after decoding.
     */
    @Serializable
    class Object(
        val selector: Selector? = null,
        val cameraType: Camera.CameraType? = null,
        val id: String? = null,
        val parentId: String? = null,
        val prototype: String = "",
        val time: Double? = null,
        val times: List<Double>? = null,
        val duration: Double? = null,
        val durations: List<Double>? = null,
        val speed: Double? = null,
        val type: String? = null,
        val target: String? = null,
        val assets: List<String>? = null,
        val fcurves: Map<String, String> = mapOf(),
        val repetitions: Repetitions = Repetitions(),
        val attributes: Attributes = Attributes(),
        val data: Map<String, String> = mapOf(),
        val functions: Map<String, String> = mapOf(),
        val constants: Map<String, Double> = mapOf(),
        val listConstants: Map<String, List<Double>> = mapOf(),
        val paint: String? = null,
        val paintOverrides: Paint? = null,
        val instances: Instances? = null,
        val texts: List<String>? = null,
        val textAlign: TextAlign? = null,
        val fonts: List<String>? = null,
        val imageWidth: Double? = null,
        val imageHeight: Double? = null,
        val effect: String? = null,
        @Transient
        val frame: Any? = null
    ) : Cascadable<Layer.Object?> {

        /**
         * Like Layer.uuid, this is regenerated on each decode, so it identifies this instance, not
         * its content.
         */
        @Transient
        val uuid = UUID.randomUUID()

        /**
         * Set after construction; reading it before assignment throws
         * UninitializedPropertyAccessException.
         */
        lateinit var layer: Layer

        enum class TextAlign {
            /**
             * JSON carries lowercase "left", "center" and "right"; the constant names themselves
             * would not decode.
             */
            @SerialName("left")
            LEFT,

            @SerialName("center")
            CENTER,

            @SerialName("right")
            RIGHT
        }
    }
}
