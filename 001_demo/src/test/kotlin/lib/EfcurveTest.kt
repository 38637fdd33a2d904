/*
 * Tests efcurveOrNull and efcurveOrDefault, which expand brace placeholders from constants and
 * list constants before parsing fcurve text, and pass any failure to an error callback. Also tests
 * subX, which cuts an fcurve to an x range or pads it out to one.
 */
package lib

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.Test
import org.pelvilin.extra.fcurve.fcurve

class EfcurveTest {
    @Test
    fun `efcurveOrNull expands constants and list constants, or reports the error and gives null`() {
        val errors = mutableListOf<Throwable>()
        // {a} becomes 2.0, and {l(7.9)} uses an index past the end of [1, 2, 3] and yields the
        // last entry, 3.0. The curve therefore runs from 2 at x 0 to 3 at x 1.
        val curve = efcurveOrNull("M{a} L1 {l(7.9)}", mapOf("a" to 2.0), mapOf("l" to listOf(1.0, 2.0, 3.0))) { errors += it }!!
        assertEquals(listOf(2.0, 3.0), listOf(curve.sampler()(0.0), curve.sampler()(1.0)))
        assertEquals(emptyList(), errors)
        // An unknown name gives null and one reported error, not an exception.
        assertNull(efcurveOrNull("M{nope}") { errors += it })
        assertEquals(1, errors.size)
    }

    @Test
    fun `efcurveOrDefault falls back to the default, and throws when that fails too`() {
        var errors = 0
        // The first text fails once, so its error is reported and the default "M5" is sampled
        // instead.
        assertEquals(5.0, efcurveOrDefault("M{nope}", "M5") { errors++ }.sampler()(0.0))
        assertEquals(1, errors)
        // When the default fails as well, there is nothing left to return, so an
        // IllegalStateException is thrown.
        assertFailsWith<IllegalStateException> { efcurveOrDefault("M{nope}", "M{nope}") { } }
    }

    @Test
    fun `subX cuts straddling end segments and keeps inner ones`() {
        // The three linear segments span x 0..1, 1..2 and 2..3. Cutting at 0.5 and 2.5 shortens
        // the first and last segments, where y is 0.5, and keeps the middle one.
        val cut = fcurve("M0 L1 1 L2 0 L3 1").subX(0.5, 2.5)
        assertEquals(3, cut.segments.size)
        assertEquals(listOf(0.5, 2.5), listOf(cut.segments.first().start.x, cut.segments.last().end.x))
        assertEquals(listOf(0.5, 0.5), listOf(cut.segments.first().start.y, cut.segments.last().end.y))
        // a segment ending exactly at x1 stays whole
        assertEquals(1.0, fcurve("M0 L1 1").subX(0.0, 1.0).segments.single().end.y)
    }

    @Test
    fun `subX pads a curve that ends early with a flat segment`() {
        // The curve ends at x 1 with y 1, so a flat segment at y 1 is added up to x 2.
        val padded = fcurve("M0 L1 1").subX(0.0, 2.0)
        assertEquals(2, padded.segments.size)
        assertEquals(listOf(2.0, 1.0), padded.segments.last().end.let { listOf(it.x, it.y) })
    }
}
