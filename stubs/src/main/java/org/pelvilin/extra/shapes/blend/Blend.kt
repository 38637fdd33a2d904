// Stand-in for the framework's contour blending: morphs between contours by arc length, computed for real.
package org.pelvilin.extra.shapes.blend

import org.pelvilin.extra.shapes.Cubic
import org.pelvilin.extra.shapes.rectify.RectifiedContour
import org.pelvilin.extra.shapes.rectify.rectified
import org.pelvilin.extra.shapes.toContour
import org.pelvilin.extra.shapes.utilities.fromContours
import org.pelvilin.math.mix
import org.pelvilin.shape.ShapeContour

/**
 * Mixes two contours with the same number of segments point by point; [blendFunction] gives the
 * mix factor (0 = this, 1 = other) for the length fraction t along this contour.
 */
fun RectifiedContour.mix(other: RectifiedContour, blendFunction: (Double) -> Double): ShapeContour {
    val a = table.curve.cubics
    val b = other.table.curve.cubics
    val n = a.size
    val cubics = a.zip(b).mapIndexed { i, (ca, cb) ->
        val t0 = inverseRectify(i.toDouble() / n)
        val t1 = inverseRectify((i + 1.0) / n)
        fun f(k: Double) = blendFunction(t0 + (t1 - t0) * k)
        Cubic(mix(ca.p0, cb.p0, f(0.0)), mix(ca.p1, cb.p1, f(1.0 / 3.0)), mix(ca.p2, cb.p2, f(2.0 / 3.0)), mix(ca.p3, cb.p3, f(1.0)))
    }
    return cubics.toContour(contour.closed && other.contour.closed)
}

/**
 * Each contour is cut where the other one has its segment ends (measured by arc length), so both
 * have matching segments and can be mixed.
 */
class ContourBlend(a: ShapeContour, b: ShapeContour, distanceTolerance: Double = 0.5, snapTolerance: Double = 0.0) {
    private val ra: RectifiedContour
    private val rb: RectifiedContour

    init {
        val r0 = a.rectified(distanceTolerance, snapTolerance)
        val r1 = b.rectified(distanceTolerance, snapTolerance)
        val t0s = (0..a.segments.size).map { r0.inverseRectify(it.toDouble() / a.segments.size) }
        val t1s = (0..b.segments.size).map { r1.inverseRectify(it.toDouble() / b.segments.size) }
        ra = ShapeContour.fromContours(r0.splitAt(t1s), a.closed).rectified(distanceTolerance, snapTolerance)
        rb = ShapeContour.fromContours(r1.splitAt(t0s), b.closed).rectified(distanceTolerance, snapTolerance)
    }

    fun mix(blendFunction: (Double) -> Double): ShapeContour = ra.mix(rb, blendFunction)
}
