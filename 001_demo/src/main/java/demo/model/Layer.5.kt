package demo.model

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import lib.efcurveOrDefault
import lib.evaluateExpressionOrNull
import org.pelvilin.extra.expressions.typed.evaluateTypedExpression

@Serializable
class Layer(
    private val id: String? = null,
    private val time: Double = 0.0,
    private val duration: Double = 0.0,
    private val fcurves: Map<String, String> = mapOf(),
    private val uuid: UUID = UUID.randomUUID()
) {

    @Serializable
    data class Object(
        private val selector: Selector? = null,
        private val id: String? = null,
        private val parentId: String? = null,
        private val time: Double? = null,
        private val times: List<Double>? = null,
        private val duration: Double? = null,
        private val durations: List<Double>? = null,
        private val type: String? = null,
        private val fcurves: Map<String, String> = mapOf(),
        private val repetitions: Repetitions = Repetitions(null),
        private val constants: Map<String, Double> = mapOf(),
        private val frame: Any? = null,
        private val uuid: UUID
    ) : Cascadable<Object> {
        /**
         * Not a constructor parameter and not serialized, so copy() and deserialization leave it
         * unset, and reading it before assignment throws.
         */
        @Transient lateinit var layer: Layer


        /**
         * Hashes by uuid alone, so every copy made by the flatten and resolve methods hashes the
         * same as its source.
         */
        override fun hashCode(): Int {
            return uuid.hashCode()
        }

        // Replaces every {expression} in the ids with the value it evaluates to
        fun resolveId(): Object {
            val regex = "\\{([^{}]+)\\}".toRegex()
            val id2 = id?.let { regex.replace(it) { r ->
                evaluateExpressionOrNull(r.groupValues.first(), constants)?.toString() ?: "error"
            }}
            val parentId2 = parentId?.let { regex.replace(it) { r ->
                evaluateExpressionOrNull(r.groupValues.first(), constants)?.toString() ?: "error"
            }}
            return if (id2 == id && parentId == parentId2) {
                this
            } else {
                copy(id = id2, parentId = parentId2)
            }
        }

        fun flattenSelector(selectorContext: (String) -> Any?): List<Object> {
            return selector?.let {
                val frames = evaluateTypedExpression(it.from, selectorContext)
                require(frames is List<*>) { "'$frames' is not a list" }
                frames.mapIndexed { idx, frame ->
                    val frameContext: (String) -> Any? = { n ->
                        if (n == "frame") {
                            frame
                        } else selectorContext(n)
                    }
                    // A result of the wrong type throws ClassCastException.
                    val id2: String? = it.id?.let { e -> evaluateTypedExpression(e, frameContext) as String? }
                    val parentId2: String? = it.parentId?.let { e -> evaluateTypedExpression(e, frameContext) as String? }
                    val time2: Double = evaluateTypedExpression(it.time, frameContext) as Double
                    val duration2: Double? = it.duration?.let { e -> evaluateTypedExpression(e, frameContext) as Double? }
                    val type2: String? = it.type?.let { e -> evaluateTypedExpression(e, frameContext) as String }
                    val fcurves2: Map<String, String> = it.fcurves.mapValues { (_, v) ->
                        evaluateTypedExpression(v, frameContext) as String
                    }

                    // Selector is cleared so a second flatten returns the object unchanged;
                    // omitted selector fields fall back to this object's values, and selector
                    // fcurves override same-named keys.
                    copy(
                        selector = null,
                        id = id2 ?: id,
                        parentId = parentId2 ?: parentId,
                        time = time2,
                        duration = duration2 ?: duration,
                        type = type2 ?: type,
                        fcurves = fcurves + fcurves2,
                        constants = constants + mapOf(
                            "ti" to idx.toDouble(),
                            "tn" to frames.size.toDouble(),
                            "tt" to idx / (frames.size - 1.0),
                            "t" to time2
                        ),
                        frame = frame
                    )
                }
            } ?: listOf(this)
        }

        /**
         * Null or empty times give a single copy shifted by layerTime; for example time 1, times
         * [0, 2] and layerTime 10 give 11 and 13.
         */
        fun flattenTimes(layerTime: Double): List<Object> {
            val localConstants = mutableMapOf<String, Double>()

            return times?.let { times ->
                if (times.isNotEmpty()) {
                    val time = this.time ?: 0.0
                    times.mapIndexed { idx, it ->
                        val retTime = it + time + layerTime
                        // The map is reused across iterations, but each copy gets a fresh merged
                        // map, so each copy keeps that iteration's values.
                        localConstants["t"] = retTime
                        localConstants["ti"] = idx.toDouble()
                        localConstants["tt"] = idx / (times.size - 1.0)
                        localConstants["tn"] = times.size.toDouble()
                        // Falls back to the shared duration when durations is missing or shorter
                        // than times.
                        val duration = this.durations?.getOrNull(idx) ?: this.duration
                        copy(
                            time = retTime,
                            times = null,
                            duration = duration,
                            durations = null,
                            constants = this.constants + localConstants
                        )
                    }
                } else {
                    listOf(copy(time = (time ?: 0.0) + layerTime))
                }
            } ?: run {
                listOf(copy(time = (time ?: 0.0) + layerTime))
            }
        }

        fun flattenRepetitions(): List<Object> {
            val count = repetitions.count
            return if (count == null) {
                listOf(this)
            } else {
                val localConstants = mutableMapOf<String, Double>()
                // The default curve is used when the value is absent or fails to parse; a failure
                // is logged, not thrown.
                val offsetEfc = efcurveOrDefault(repetitions.offset ?: "M0h1", "M0h1") {
                    logger.error { "offset:${repetitions.offset} ${it.message}" }
                }.sampler(true)
                val speedEfc = efcurveOrDefault(repetitions.speed ?: "M1h1", "M1h1") {
                    logger.error { "speed:${repetitions.speed} ${it.message} " }
                }.sampler(true)

                // A count of 0 yields an empty list.
                localConstants["rn"] = count.toDouble()

                (0 until count).mapIndexed { index, _ ->
                    localConstants["ri"] = index.toDouble()
                    // Normalised index, with a count of 1 pinned to 0 to avoid 0/0; for example a
                    // count of 5 gives 0, 0.25, 0.5, 0.75 and 1.
                    val t = if (count != 1) {
                        index / (count - 1.0)
                    } else {
                        0.0
                    }
                    localConstants["rt"] = t
                    val speed = (speedEfc(t) as Number).toDouble()
                    require(speed > 0.0) { "speed must be larger than 0.0. ${repetitions.speed}" }
                    copy(
                        time = time?.let { time -> time + (offsetEfc(t) as Number).toDouble() } ?: error("no time"),
                        speed = speed,
                        repetitions = Repetitions(1, "M0", "M1"),
                        constants = constants + localConstants,
                    )
                }
            }
        }
    }
}
