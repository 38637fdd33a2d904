package demo.model

import kotlinx.serialization.Serializable

@Serializable
class Layer {
    companion object

    /**
     * Repetitions defaults to an all-null instance instead of null, so merging never handles a
     * missing block.
     */
    @Serializable
    data class Object(
        val speed: Double? = null,
        val repetitions : Repetitions = Repetitions(),
    ) : Cascadable<Object> {
        companion object {
        }

        @Serializable
        data class Repetitions(
            val count: Int? = null,
            val offset: String? = null,
            val speed: String? = null,
        ) : Cascadable<Repetitions> {
            // Each value set here wins; unset values fall back to the lower layer's.
            override fun over(lower: Repetitions): Repetitions =
                Repetitions(
                    count = over(count, lower.count),
                    offset = over(offset, lower.offset),
                    speed = over(speed, lower.speed),
                )

            companion object {
            }
        }

        /**
         * Repetitions merge field by field, so a layer setting only count still inherits offset
         * and speed from the lower layer.
         */
        override fun over(lower: Object): Object =
            Object(
                speed = over(speed, lower.speed),
                repetitions = repetitions.over(lower.repetitions),
            )
    }
}
