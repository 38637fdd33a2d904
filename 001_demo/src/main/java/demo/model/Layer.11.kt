package demo.model

import kotlinx.serialization.Serializable

@Serializable
data class Layer(
    val id: String?,
    val time: Double,
    val duration: Double,
    val fcurves: Map<String, String>
) {
    /**
     * Unlike Layer, time, duration and fcurves may be omitted here.
     */
    @Serializable
    data class Object(
        val selector: Selector?,
        val id: String?,
        val parentId: String?,
        val time: Double? = null,
        val duration: Double? = null,
        val type: String?,
        val fcurves: Map<String, String> = mapOf()
    ) : Cascadable<Object> {

        enum class TextAlign {
            LEFT,
            CENTER,
            RIGHT
        }

        /**
         * Decoding requires from and time; other fields fall back to null or an empty map when
         * omitted.
         */
        @Serializable
        data class Selector(
            val from: String,
            val time: String,
            val duration: String? = null,
            val type: String? = null,
            val fcurves: Map<String, String> = mapOf(),
            val id: String? = null,
            val parentId: String? = null
        )
    }

}
