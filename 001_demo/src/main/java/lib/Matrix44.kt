/*
 * Builds shear matrices, appends them to a TransformBuilder, and turns a transform into a
 * rotation-only matrix with a hard or smooth angle limit. Both limiters read the angle of the
 * transformed unit-x point, fold it, bound it and rebuild a rotation, dropping translation and
 * scale.
 */
package lib

import kotlin.math.atan2
import kotlin.math.tan
import org.pelvilin.math.Matrix33
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3
import org.pelvilin.math.Vector4
import org.pelvilin.math.asDegrees
import org.pelvilin.math.asRadians
import org.pelvilin.math.clamp
import org.pelvilin.math.mix
import org.pelvilin.math.transforms.TransformBuilder
import org.pelvilin.math.transforms.buildTransform

/**
 * Shear strength is factor times tan(angle), so 45° with factor 1 gives 1; skewY places it in the
 * mirrored slot.
 */
fun Matrix44.Companion.skewX(angleInDegrees:Double, factor:Double = 1.0): Matrix44 {
    return Matrix44(
        1.0, factor * tan(angleInDegrees.asRadians), 0.0, 0.0,
        0.0, 1.0, 0.0, 0.0,
        0.0, 0.0, 1.0, 0.0,
        0.0, 0.0, 0.0, 1.0,
    )
}

fun Matrix44.Companion.skewY(angleInDegrees:Double, factor:Double = 1.0): Matrix44 {
    return Matrix44(
        1.0, 0.0, 0.0, 0.0,
        factor * tan(angleInDegrees.asRadians), 1.0, 0.0, 0.0,
        0.0, 0.0, 1.0, 0.0,
        0.0, 0.0, 0.0, 1.0,
    )
}

/**
 * Multiplies onto the builder's current transform, so its order among other builder calls matters.
 */
fun TransformBuilder.skewX(angleInDegrees: Double, factor: Double = 1.0) {
    transform *= Matrix44.skewX(angleInDegrees, factor)
}

fun TransformBuilder.skewY(angleInDegrees: Double, factor: Double = 1.0) {
    transform *= Matrix44.skewY(angleInDegrees, factor)
}

fun Matrix44.limitRotation(limitInDegrees: Double): Matrix44 {
    // w is 1, so u includes the matrix's translation and the angle is measured from the origin.
    val u = (this * Vector2.UNIT_X.xy01).xy
    val a = atan2(u.y, u.x).asDegrees
    // For u at 10°, ao is -170 and folds to -10; u at 170° also gives -10.
    val ao = a.mod(360.0) - 180.0
    // fold the angle into [-90, 90]
    val ao2:Double = if (ao > 90.0) {
        90 - (ao - 90)
    } else if (ao < -90.0) {
        -90 - (ao + 90)
    } else {
        ao
    }
    val r = ao2.coerceIn(-limitInDegrees, limitInDegrees)
    return buildTransform {
        rotate(r)
    }
}

// polynomial smooth minimum of a and b with smoothing width k
private fun smin(a: Double, b: Double, k: Double): Double {
    // h is 1 once a exceeds b by k and 0 once b exceeds a by k, so outside that band the result is
    // plain min.
    val h = (0.5.plus(0.5.times(a - b).div(k))).clamp(0.0, 1.0)
    return mix(a, b, h) - k * h * (1.0 - h)
}

fun Matrix44.smoothLimitRotation(limitInDegrees: Double, k: Double, scale:Double = 1.0): Matrix44 {
    val u = (this * Vector2.UNIT_X.xy01).xy
    val a = atan2(u.y, u.x).asDegrees
    val ao = a.mod(360.0) - 180.0
    val ao2 = if (ao > 90.0) {
        90 - (ao - 90)
    } else if (ao < -90.0) {
        -90 - (ao + 90)
    } else ao
    // smin bounds the magnitude and the sign is put back afterwards; scale multiplies the inputs
    // and divides the output, so k is in scaled degrees. Limit 30, angle 10, k 10: h clamps to 1,
    // giving 10.
    val r = if (ao2 < 0.0) {
        -smin(limitInDegrees * scale, -ao2 * scale, k) / scale
    } else {
        smin(limitInDegrees * scale, ao2 * scale, k) / scale
    }

    return buildTransform {
        rotate(r)
    }
}

data class OrientationTranslation(val orientation: Matrix33, val translation: Vector3)

/**
 * The translation is the matrix times (0,0,0,1), its fourth column.
 */
fun Matrix44.decompose(): OrientationTranslation {
    return OrientationTranslation(this.matrix33(), (this * Vector4.UNIT_W).xyz())
}
