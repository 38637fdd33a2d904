// Stand-in for the framework's 3D segment: a working line / quadratic / cubic Bézier in space.
package org.pelvilin.shape

import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector3

data class Segment3D(val start: Vector3, val control: List<Vector3>, val end: Vector3) {
    constructor(start: Vector3, end: Vector3) : this(start, emptyList(), end)
    constructor(start: Vector3, c0: Vector3, c1: Vector3, end: Vector3) : this(start, listOf(c0, c1), end)

    val linear get() = control.isEmpty()

    private val points get() = listOf(start) + control + listOf(end)

    fun position(t: Double): Vector3 = casteljau(points, t)

    fun split(t: Double): Array<Segment3D> {
        val left = mutableListOf<Vector3>()
        val right = mutableListOf<Vector3>()
        var level = points
        while (level.isNotEmpty()) {
            left.add(level.first())
            right.add(0, level.last())
            level = level.zipWithNext { a, b -> a * (1 - t) + b * t }
        }
        return arrayOf(of(left), of(right))
    }

    fun sub(t0: Double, t1: Double): Segment3D {
        if (t1 < t0) return sub(t1, t0).reverse
        val right = if (t0 <= 0.0) this else split(t0)[1]
        val u = if (t0 >= 1.0) 1.0 else (t1 - t0) / (1.0 - t0)
        return if (u >= 1.0) right else right.split(u)[0]
    }

    internal val reverse get() = Segment3D(end, control.reversed(), start)

    val length: Double
        get() {
            if (linear) return (end - start).length
            var s = 0.0
            var prev = start
            for (i in 1..64) {
                val p = position(i / 64.0)
                s += (p - prev).length
                prev = p
            }
            return s
        }

    fun transform(m: Matrix44) = Segment3D(m * start, control.map { m * it }, m * end)

    companion object {
        private fun of(p: List<Vector3>) = Segment3D(p.first(), p.subList(1, p.size - 1).toList(), p.last())
        private fun casteljau(p: List<Vector3>, t: Double): Vector3 {
            var level = p
            while (level.size > 1) level = level.zipWithNext { a, b -> a * (1 - t) + b * t }
            return level[0]
        }
    }
}
