/*
 * Checks two ShapeContour operations, spectralFilter and mix. A gain of 1 for every frequency
 * should rebuild the circle. A gain of 0 should collapse it to its centre. Mixing blends matching
 * segments of two contours and rejects a contour that does not match.
 */
package lib

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.pelvilin.math.Vector2
import org.pelvilin.shape.Circle
import org.pelvilin.shape.ShapeContour

class ShapeContourTest {
    /**
     * A circle with its centre at (50, 20) and a radius of 100.
     */
    private val circle = Circle(Vector2(50.0, 20.0), 100.0).contour

    @Test
    fun `a spectral filter that passes everything keeps the shape, one that passes nothing keeps the centre`() {
        val kept = circle.spectralFilter(64, normalize = false, smoothing = false) { 1.0 }
        val points = kept.equidistantPositions(32)
        // Each of 32 evenly spaced points must lie within 1 unit of the radius of 100.
        assertTrue(points.all { (it.distanceTo(Vector2(50.0, 20.0)) - 100.0) in -1.0..1.0 }, "$points")
        val flat = circle.spectralFilter(64, normalize = false, smoothing = false) { 0.0 }
        // With every gain at zero, every segment must start within 1E-3 of the centre.
        assertTrue(flat.segments.all { it.start.distanceTo(Vector2(50.0, 20.0)) < 1E-3 })
    }

    @Test
    fun `mix blends two contours segment by segment`() {
        val a = ShapeContour.fromPoints(listOf(Vector2(0.0, 0.0), Vector2(10.0, 0.0), Vector2(10.0, 10.0)), false)
        val b = ShapeContour.fromPoints(listOf(Vector2(0.0, 10.0), Vector2(10.0, 10.0), Vector2(10.0, 20.0)), false)
        val mixed = a.mix(b, 0.25)
        // b lies 10 units higher than a, so a mix of 0.25 adds 2.5 to each y: 0 becomes 2.5, 0
        // becomes 2.5 and 10 becomes 12.5.
        assertEquals(listOf(2.5, 2.5, 12.5), listOf(mixed.segments[0].start.y, mixed.segments[0].end.y, mixed.segments[1].end.y))
        // Mixing the two-segment open polyline with the circle's contour must throw
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { a.mix(circle, 0.5) }
    }
}
