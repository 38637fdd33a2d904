package org.pelvilin.extra.realsense2

/**
 * A camera stream's intrinsics: image size, principal point and focal lengths in pixels.
 * A data class, so that [Stream] equality is value equality.
 */
data class Intrinsics(
    val width: Int,
    val height: Int,
    val ppx: Double,
    val ppy: Double,
    val fx: Double,
    val fy: Double
)
