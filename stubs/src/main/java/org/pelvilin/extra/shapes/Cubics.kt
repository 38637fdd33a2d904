// Stand-in for the framework's shape tools: shared cubic Bézier helpers the extra.shapes stand-ins compute with.
package org.pelvilin.extra.shapes

import org.pelvilin.math.Vector3
import org.pelvilin.math.mix
import org.pelvilin.shape.Path3D
import org.pelvilin.shape.Segment2D
import org.pelvilin.shape.Segment3D
import org.pelvilin.shape.ShapeContour
import kotlin.math.ceil
import kotlin.math.floor

/** One cubic Bézier in 3D (2D curves use z = 0). */
internal class Cubic(val p0: Vector3, val p1: Vector3, val p2: Vector3, val p3: Vector3) {
    fun position(t: Double): Vector3 {
        val mt = 1.0 - t
        return p0 * (mt * mt * mt) + p1 * (3.0 * mt * mt * t) + p2 * (3.0 * mt * t * t) + p3 * (t * t * t)
    }

    fun derivative(t: Double): Vector3 {
        val mt = 1.0 - t
        return (p1 - p0) * (3.0 * mt * mt) + (p2 - p1) * (6.0 * mt * t) + (p3 - p2) * (3.0 * t * t)
    }

    fun secondDerivative(t: Double): Vector3 = (p2 - p1 * 2.0 + p0) * (6.0 * (1.0 - t)) + (p3 - p2 * 2.0 + p1) * (6.0 * t)

    /** The blossom b(a, b, c); b(t, t, t) is the position. */
    private fun blossom(a: Double, b: Double, c: Double): Vector3 {
        val q0 = mix(p0, p1, a); val q1 = mix(p1, p2, a); val q2 = mix(p2, p3, a)
        val r0 = mix(q0, q1, b); val r1 = mix(q1, q2, b)
        return mix(r0, r1, c)
    }

    fun sub(t0: Double, t1: Double) = Cubic(blossom(t0, t0, t0), blossom(t0, t0, t1), blossom(t0, t1, t1), blossom(t1, t1, t1))

    val controlLength get() = p0.distanceTo(p1) + p1.distanceTo(p2) + p2.distanceTo(p3)

    fun toSegment2D() = Segment2D(p0.xy, p1.xy, p2.xy, p3.xy)
    fun toSegment3D() = Segment3D(p0, p1, p2, p3)
}

private fun cubicOf(start: Vector3, control: List<Vector3>, end: Vector3) = when (control.size) {
    0 -> Cubic(start, mix(start, end, 1.0 / 3.0), mix(start, end, 2.0 / 3.0), end)
    1 -> Cubic(start, mix(start, control[0], 2.0 / 3.0), mix(end, control[0], 2.0 / 3.0), end)
    else -> Cubic(start, control[0], control[1], end)
}

internal val Segment2D.cubic3 get() = cubicOf(start.xy0, control.map { it.xy0 }, end.xy0)
internal val Segment3D.cubic3 get() = cubicOf(start, control, end)

/** Cubics joined end to end; the parameter u in [0, 1] is spread evenly over them. */
internal class Piecewise(val cubics: List<Cubic>) {
    val size get() = cubics.size

    fun locate(u: Double): Pair<Int, Double> {
        val x = u.coerceIn(0.0, 1.0) * size
        val i = floor(x).toInt().coerceIn(0, size - 1)
        return i to (x - i)
    }

    private fun locateEnd(u: Double): Pair<Int, Double> {
        val x = u.coerceIn(0.0, 1.0) * size
        val i = (ceil(x).toInt() - 1).coerceIn(0, size - 1)
        return i to (x - i)
    }

    fun position(u: Double) = locate(u).let { (i, t) -> cubics[i].position(t) }
    fun derivative(u: Double) = locate(u).let { (i, t) -> cubics[i].derivative(t) }
    fun secondDerivative(u: Double) = locate(u).let { (i, t) -> cubics[i].secondDerivative(t) }

    /** The cubics between u0 and u1 (empty when u1 <= u0). */
    fun sub(u0: Double, u1: Double): List<Cubic> {
        if (size == 0 || u1 <= u0) return emptyList()
        val (i0, l0) = locate(u0)
        val (i1, l1) = locateEnd(u1)
        if (i0 == i1) return if (l1 > l0) listOf(cubics[i0].sub(l0, l1)) else emptyList()
        return listOf(cubics[i0].sub(l0, 1.0)) + cubics.subList(i0 + 1, i1) + cubics[i1].sub(0.0, l1)
    }
}

internal val ShapeContour.piecewise get() = Piecewise(segments.map { it.cubic3 })
internal val Path3D.piecewise get() = Piecewise(segments.map { it.cubic3 })

internal fun List<Cubic>.toContour(closed: Boolean) = ShapeContour.fromSegments(map { it.toSegment2D() }, closed)
internal fun List<Cubic>.toPath(closed: Boolean) = Path3D.fromSegments(map { it.toSegment3D() }, closed)
