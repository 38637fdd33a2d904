// Stand-in for the framework's point orderings: sorts points along a Hilbert or Morton (Z-order) curve, computed for real.
package org.pelvilin.extra.shapes.ordering

import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3

/** Which coordinate goes into which axis of the space-filling curve. */
enum class Axis3DPermutation(internal val axes: IntArray) {
    XYZ(intArrayOf(0, 1, 2)),
    XZY(intArrayOf(0, 2, 1)),
    YXZ(intArrayOf(1, 0, 2)),
    YZX(intArrayOf(1, 2, 0)),
    ZXY(intArrayOf(2, 0, 1)),
    ZYX(intArrayOf(2, 1, 0))
}

/**
 * Integer grid coordinates of the points: the bounding cube is mapped onto 2^bits cells per axis,
 * times [scale]; the grid is coarsened when that needs more than [maxBits] bits.
 */
private fun grid(points: List<DoubleArray>, scale: Double, bits: Int, maxBits: Int): Pair<List<LongArray>, Int> {
    val dims = points.first().size
    val min = DoubleArray(dims) { a -> points.minOf { it[a] } }
    val extent = (0 until dims).maxOf { a -> points.maxOf { it[a] } - min[a] }.let { if (it == 0.0) 1.0 else it }
    val cells = ((1L shl bits) - 1).toDouble() * scale
    val g = points.map { p -> LongArray(dims) { a -> ((p[a] - min[a]) / extent * cells).toLong().coerceAtLeast(0L) } }
    var b = 64 - java.lang.Long.numberOfLeadingZeros(g.maxOf { it.max() }).coerceAtMost(63)
    if (b > maxBits) {
        val shift = b - maxBits
        g.forEach { c -> for (a in c.indices) c[a] = c[a] shr shift }
        b = maxBits
    }
    return g to b.coerceAtLeast(1)
}

/** Hilbert index by Skilling's transpose method. */
private fun hilbertIndex(coordinates: LongArray, bits: Int): Long {
    val x = coordinates.copyOf()
    val n = x.size
    val m = 1L shl (bits - 1)
    var q = m
    while (q > 1) {
        val p = q - 1
        for (i in 0 until n) {
            if (x[i] and q != 0L) x[0] = x[0] xor p else {
                val t = (x[0] xor x[i]) and p
                x[0] = x[0] xor t
                x[i] = x[i] xor t
            }
        }
        q = q shr 1
    }
    for (i in 1 until n) x[i] = x[i] xor x[i - 1]
    var t = 0L
    q = m
    while (q > 1) {
        if (x[n - 1] and q != 0L) t = t xor (q - 1)
        q = q shr 1
    }
    for (i in 0 until n) x[i] = x[i] xor t
    return interleave(x, bits)
}

private fun interleave(x: LongArray, bits: Int): Long {
    var index = 0L
    for (b in bits - 1 downTo 0) for (i in x.indices) index = (index shl 1) or ((x[i] shr b) and 1L)
    return index
}

private fun <T> List<T>.orderBy(coordinates: (T) -> DoubleArray, scale: Double, bits: Int, maxBits: Int, index: (LongArray, Int) -> Long): List<T> {
    if (size < 2) return this
    val (g, b) = grid(map(coordinates), scale, bits, maxBits)
    val keys = g.map { index(it, b) }
    return indices.sortedBy { keys[it] }.map { this[it] }
}

private fun Vector3.permuted(order: Axis3DPermutation) = DoubleArray(3) { this[order.axes[it]] }

fun List<Vector3>.hilbertOrder(scale: Double = 1.0, order: Axis3DPermutation = Axis3DPermutation.XYZ, bits: Int = 16): List<Vector3> =
    orderBy({ it.permuted(order) }, scale, bits, 21, ::hilbertIndex)

@JvmName("hilbertOrder2D")
fun List<Vector2>.hilbertOrder(bits: Int = 16, scale: Double = 1.0): List<Vector2> =
    orderBy({ doubleArrayOf(it.x, it.y) }, scale, bits, 31, ::hilbertIndex)

fun List<Vector3>.mortonOrder(scale: Double = 1.0, permutation: Axis3DPermutation = Axis3DPermutation.XYZ): List<Vector3> =
    orderBy({ it.permuted(permutation) }, scale, 16, 21, ::interleave)

fun List<Vector3>.mortonOrder(order: Axis3DPermutation, scale: Double = 1.0): List<Vector3> = mortonOrder(scale, order)
