/*
 * Wraps one Intrinsics value as a stream, with data-class equality comparing that value.
 */
package org.pelvilin.extra.realsense2

data class Stream(val intrinsics: Intrinsics)
