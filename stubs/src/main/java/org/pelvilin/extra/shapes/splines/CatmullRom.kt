// Stand-in for the framework's Catmull-Rom splines: a uniform Catmull-Rom chain through points, converted to a cubic contour.
package org.pelvilin.extra.shapes.splines

import org.pelvilin.math.Vector2
import org.pelvilin.shape.Segment2D
import org.pelvilin.shape.ShapeContour

class CatmullRomChain2(val points: List<Vector2>, val closed: Boolean)

fun List<Vector2>.catmullRom(closed: Boolean = false) = CatmullRomChain2(this, closed)

/** Each span p1..p2 becomes the cubic with controls p1 + (p2 - p0) / 6 and p2 - (p3 - p1) / 6. */
fun CatmullRomChain2.toContour(): ShapeContour {
    val n = points.size
    fun p(i: Int) = if (closed) points[(i + n) % n] else points[i.coerceIn(0, n - 1)]
    val spans = if (n < 2) 0 else if (closed) n else n - 1
    val segments = List(spans) { i ->
        Segment2D(p(i), p(i) + (p(i + 1) - p(i - 1)) / 6.0, p(i + 1) - (p(i + 2) - p(i)) / 6.0, p(i + 1))
    }
    return ShapeContour.fromSegments(segments, closed)
}
