package lib

import kotlin.math.max
import kotlin.math.sign
import org.pelvilin.extra.fft.FFT
import org.pelvilin.extra.shapes.rectify.RectifiedContour
import org.pelvilin.extra.shapes.splines.catmullRom
import org.pelvilin.extra.shapes.splines.toContour
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector4
import org.pelvilin.math.clamp
import org.pelvilin.shape.ShapeContour

/**
 * Returns the orientation (x axis perpendicular to the normal, flipped by polarity; y axis along
 * the normal) and the translation to the point at t, as two separate matrices.
 */
fun ShapeContour.poseParts(t: Double): Pair<Matrix44, Matrix44> {
    val n = this.normal(t)

    val dx = n.perpendicular(this.polarity).xy0.xyz0
    val dy = n.xy0.xyz0
    val dt = position(t).xy01

    // Each value is compared with itself because a NaN component makes the comparison false, so a
    // degenerate normal or position fails here instead of producing a broken matrix.
    require(n == n)
    require(dx == dx)
    require(dy == dy)
    require(dt == dt)

    return Matrix44.fromColumnVectors(
        dx,
        dy,
        Vector4.UNIT_Z,
        Vector4.UNIT_W
    ) to Matrix44.fromColumnVectors(
        Vector4.UNIT_X,
        Vector4.UNIT_Y,
        Vector4.UNIT_Z,
        dt
    )
}

/**
 * Subdivide this [ShapeContour] by splitting all segments in half.
 *
 * @returns a [ShapeContour] with double the number of segments.
 */
fun ShapeContour.subdivide(): ShapeContour {
    val segments = this.segments.flatMap { it.split(0.5).toList() }
    return ShapeContour.fromSegments(segments, this.closed)
}

fun RectifiedContour.poseParts(t: Double): Pair<Matrix44, Matrix44> {
    return when {
        // An empty contour has no position to sample, so both parts are identity.
        this.contour.empty -> Matrix44.IDENTITY to Matrix44.IDENTITY
        else -> this.contour.poseParts(this.rectify(this.contour.posePartsSafe(t)))
    }
}


fun ShapeContour.mix(other: ShapeContour, factor: Double): ShapeContour {
    require(this.segments.size == other.segments.size) { "number of segments differ: ${this.segments.size} vs ${other.segments.size}" }
    val segs = segments.zip(other.segments).map {
        (it.first * (1.0 - factor) + it.second * factor)
    }
    // The result is closed when both inputs are; factor 0 gives this and 1 gives other.
    return ShapeContour.fromSegments(segs, closed && other.closed)
}

/**
 * Converts a [List] of [Vector2] to two [FloatArray] objects, storing the x and y coordinates in the first
 * and second [FloatArray] objects respectively.
 *
 * @param x the [FloatArray] to store the x coordinates.
 * @param y the [FloatArray] to store the y coordinates.
 */
fun List<Vector2>.toFloatArrays(x: FloatArray, y: FloatArray) = forEachIndexed { i, point ->
    x[i] = point.x.toFloat()
    y[i] = point.y.toFloat()
}


/**
 * The length comes from x, so y must be at least as long.
 */
fun vectorsFromFloatArrays(x: FloatArray, y: FloatArray) = List(x.size) { index ->
    Vector2(x[index].toDouble(), y[index].toDouble())
}

/**
 * Applies a spectral filter to the [ShapeContour], where the shape is sampled into equidistant points,
 * which are then transformed to the frequency domain, filtered, transformed back to the spatial domain,
 * and finally, where the points can be smoothed with a Catmull-Rom spline.
 *
 * @param points the number of points to sample and spectrally filter.
 * @param normalize determines whether to normalize the magnitude of the spectrum after filtering.
 * @param smoothing determines whether to smooth the resulting [ShapeContour].
 * @param filter a lambda expression which determines the weights to apply to the spectrum
 * where x represents the relative frequency.
 */
fun ShapeContour.spectralFilter(points: Int, normalize: Boolean = true, smoothing: Boolean = true, filter: (Double) -> Double): ShapeContour {

    val fft = FFT(points)

    val x = FloatArray(points)
    val xr = FloatArray(points)

    val y = FloatArray(points)
    val yr = FloatArray(points)

    // take(points) limits the list so the writes stay inside the arrays of size points.
    equidistantPositions(points).take(points).toFloatArrays(x, y)

    spectralFilterAxis(fft, points, filter, normalize, x, xr)
    spectralFilterAxis(fft, points, filter, normalize, y, yr)
    val reconstructed = vectorsFromFloatArrays(xr, yr)

    return if (smoothing) reconstructed.catmullRom(closed = closed).toContour() else ShapeContour.fromPoints(reconstructed, closed)
}

private fun ShapeContour.posePartsSafe(t: Double): Double = when {
    this.closed -> {
        // if the curve is closed, treat `t` as if it is periodic
        val period = 1.0
        val remainder = t % period
        // Kotlin's % keeps the sign of t, so negative remainders are shifted into [0, 1): t =
        // -0.25 gives 0.75, and t = 1.0 gives 0.0.
        if (remainder == 0.0 || sign(remainder) == sign(period)) remainder else remainder + period
    }
    else -> {
        // if the curve is open, treat `t` as saturating
        clamp(t, 0.0, 1.0)
    }
}

private fun spectralFilterAxis(fft: FFT, points: Int, filter: (Double) -> Double, normalize: Boolean, input: FloatArray, output: FloatArray) {

    fft.forward(input)
    val power = fft.magnitudeSum()

    for (x in 1..(points / 2)) {
        // Band 0, the mean position, is never scaled, so the shape keeps its centre. With points =
        // 64, x runs 1..32 over divisor 31, so fx goes from 1/31 to 32/31.
        val fx = x.toDouble() / (points / 2 - 1)
        val band = filter(fx)
        fft.scaleBand(x, band.toFloat())
    }

    // The floor of 1.0 keeps the normalising ratio finite when filtering removes almost all
    // magnitude.
    val postPower = max(fft.magnitudeSum(), 1.0)
    if (normalize) {
        fft.scaleAll((power / postPower).toFloat())
    }
    fft.inverse(output)
}
