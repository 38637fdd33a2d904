// Stand-in for the framework's contour utilities: joins contours into one, computed for real.
package org.pelvilin.extra.shapes.utilities

import org.pelvilin.shape.ShapeContour

/** The segments of all [contours], in order, as one contour. */
fun ShapeContour.Companion.fromContours(contours: List<ShapeContour>, closed: Boolean): ShapeContour =
    ShapeContour.fromSegments(contours.flatMap { it.segments }, closed)
