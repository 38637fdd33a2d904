package demo.model

import java.io.File
import java.util.UUID

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Keys missing from the input take these defaults.
 */
@Serializable
class Layer(
    private val id: String? = null,
    private val enabled: Boolean = true,
    private val time: Double = 0.0,
    private val duration: Double = Double.MAX_VALUE,
    @SerialName("z-index")
    private val zIndex: Int = 0,
    private val target: String? = null,
    private val fcurves: Map<String, String> = mapOf(),
    private val effects: Map<String, Effect> = mapOf(),
    private val prototypes: Map<String, Object> = mapOf(),
    private val objects: List<Object> = listOf(),
    private val paints: Map<String, Paint> = mapOf(),
    private val fonts: Map<String, Font> = mapOf(),
    private val camera: Camera = Camera()
) {

    // Runtime-only state, not part of the serialized form
    @Transient
    private val uuid: UUID = UUID.randomUUID()

    /**
     * Always null right after decoding; it is only set at runtime.
     */
    @Transient
    private var sourceFile: File? = null

    @Serializable
    data class Camera(
        val time: Double = 0.0,
        val type: CameraType = CameraType.ORTHO,
        val fcurves: Map<String, String> = mapOf()
    ) {
        enum class CameraType {
            /**
             * Stored files hold these lowercase names, so a constant can be renamed freely, but
             * changing a name here breaks reading existing files.
             */
            @SerialName("ortho")
            ORTHO,

            @SerialName("perspective")
            PERSPECTIVE
        }
    }

}
