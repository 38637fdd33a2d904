package demo.model

import kotlinx.serialization.Serializable

/** A typed parameter; [defaults] hold one value per key, zero unless given. */
@Serializable
data class Parameter(
    val type: String,
    val keys: List<String>,
    val defaults: List<Double> = List(keys.size) { 0.0 },
)
