// Stand-in for the framework's 2D/3D path conversions: projection of 3D paths to screen contours and lifting contours to 3D, computed for real.
package org.pelvilin.extra.shapes.path3d

import org.pelvilin.extra.shapes.Cubic
import org.pelvilin.extra.shapes.piecewise
import org.pelvilin.extra.shapes.toContour
import org.pelvilin.extra.shapes.toPath
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector3
import org.pelvilin.math.Vector4
import org.pelvilin.shape.Path3D
import org.pelvilin.shape.ShapeContour

/**
 * Projects every control point to window coordinates (y down, as the drawer's default ortho view),
 * so the contour lies where the path would be seen on screen.
 */
fun Path3D.projectToContour(projection: Matrix44, modelView: Matrix44, width: Int, height: Int): ShapeContour {
    val m = projection * modelView
    fun project(p: Vector3): Vector3 {
        val c = m * Vector4(p.x, p.y, p.z, 1.0)
        return Vector3((c.x / c.w * 0.5 + 0.5) * width, (0.5 - c.y / c.w * 0.5) * height, 0.0)
    }
    return piecewise.cubics.map { Cubic(project(it.p0), project(it.p1), project(it.p2), project(it.p3)) }.toContour(closed)
}

/** The contour in the z = 0 plane. */
fun ShapeContour.toPath3D(): Path3D = piecewise.cubics.toPath(closed)
