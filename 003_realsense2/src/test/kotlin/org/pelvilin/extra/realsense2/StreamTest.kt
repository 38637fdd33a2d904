/*
 * Checks that Stream equality and hashCode follow Intrinsics by value: separately built equal
 * intrinsics give equal streams, while a different fx (610 against 600) does not.
 */
package org.pelvilin.extra.realsense2

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class StreamTest {
    @Test
    fun `streams are equal exactly when their intrinsics are equal`() {
        val a = Stream(Intrinsics(640, 480, 320.0, 240.0, 600.0, 600.0))
        val b = Stream(Intrinsics(640, 480, 320.0, 240.0, 600.0, 600.0))
        assertEquals(a, b)
        assertEquals(a.hashCode(), b.hashCode())
        assertNotEquals(a, Stream(Intrinsics(640, 480, 320.0, 240.0, 610.0, 600.0)))
    }
}
