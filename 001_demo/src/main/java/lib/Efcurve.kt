package lib

import org.pelvilin.extra.expressions.FunctionExtensions
import org.pelvilin.extra.fcurve.FCurve
import org.pelvilin.extra.fcurve.efcurve
import org.pelvilin.extra.fcurve.fcurve
import org.pelvilin.math.Vector2
import org.pelvilin.shape.Segment2D
import kotlin.math.PI

/**
 * Like [fcurve], but loads an expression based fcurve; returns null if the expression has an error
 */
fun efcurveOrNull(
    efcurve: String,
    constants: Map<String, Double> = emptyMap(),
    listConstants : Map<String, List<Double>> = emptyMap(),
    onError: (Throwable) -> Unit
): FCurve? {
    return try {
        val functions = FunctionExtensions(
            functionsList = listConstants.map {
                // Each list constant becomes a one-argument function. The argument is truncated to
                // Int and clamped to the list's indices, so on a 3-element list 7.9 reads element
                // 2 and -1 reads element 0; an empty list reads 0.0.
                it.key to { i: Double ->
                    it.value.getOrNull(i.toInt().coerceAtMost(it.value.lastIndex).coerceAtLeast(0)) ?: 0.0
                }
            }.toMap()
        )
        fcurve(
            efcurve(
                efcurve,
                constants,
                functions
            )
        )
    } catch (t: Throwable) {
        // Any Throwable from parsing or building is reported and swallowed, so callers get null
        // instead of an exception.
        onError(t)
        null
    }
}

/**
 * Like [fcurve], but loads an expression based fcurve and reverts to reading the default curve
 * if the expression has an error
 */
fun efcurveOrDefault(
    efcurve: String,
    default: String,
    constants: Map<String, Double> = emptyMap(),
    listConstants : Map<String, List<Double>> = emptyMap(),
    onError: (Throwable) -> Unit
): FCurve {
    return try {
        val functions = FunctionExtensions(
            functionsList = listConstants.map {
                it.key to { i: Double ->
                    it.value.getOrNull(i.toInt().coerceIn(it.value.indices)) ?: 0.0
                }
            }.toMap()
        )
        fcurve(
            efcurve(
                efcurve,
                constants,
                functions
            )
        )
    } catch (t: Throwable) {
        onError(t)
        // The default uses the same constants, so onError can fire twice. If the default also
        // fails, error throws IllegalStateException.
        efcurveOrNull(default, constants, listConstants, onError) ?: error("default $default has errors")
    }
}


private fun Segment2D.tForX(x: Double): Double {
    if (x <= start.x) {
        return 0.0
    }

    if (x >= end.x) {
        return 1.0
    }

    return when {
        linear -> (x - start.x) / (end.x - start.x)
        else -> {
            // Shifting every x control value by -x turns x(t) - x into a cubic whose root in [0,1]
            // is the wanted t. If no root is kept, t falls back to 0.
            val a = cubic.start.x-x
            val b = cubic.control[0].x-x
            val c = cubic.control[1].x-x
            val d = cubic.end.x-x
            getCubicRoots(a, b, c, d).firstOrNull() ?: 0.0
        }
    }
}


/** Checks if the value provided is within 0 to 1 */
private fun accept(t: Double): Boolean =
  0.0 <= t && t <= 1.0


/** Cubic root */
private fun cuberoot(v: Double): Double =
  if (v < 0) -Math.pow(-v, 1.0/3.0) else Math.pow(v, 1.0/3.0)


/** Approximately compares two numbers */
fun approximately(a: Double, b: Double, epsilon: Double = 1e-8) =
  Math.abs(a - b) < epsilon

/** Gets the roots of a cubic function */
fun getCubicRoots(pa: Double, pb: Double, pc: Double, pd: Double): List<Double> {
    // These turn the Bezier control values into power form d*t^3 + a*t^2 + b*t + c.
    var a   = 3 * pa - 6 * pb + 3 * pc
    var b   = -3 * pa + 3 * pb
    var c   = pa
    var d   = -pa + 3 * pb + -3 * pc + pd

    // When d is about zero, the cubic drops to a quadratic or a linear equation. A negative
    // quadratic discriminant gives NaN, which accept rejects.
    if (approximately(d, 0.0)) {
        if (approximately(a, 0.0)) {
            if (approximately(b, 0.0)) {
                return emptyList();
            }

            return listOf(-c / b).filter { accept(it) }
        }
        val q   = Math.sqrt(b * b - 4 * a * c);
        val a2  = 2 * a;

        return listOf((q - b) / a2, (-b - q) / a2).filter{accept(it)}
    }

    // Dividing by d gives the monic form t^3 + a*t^2 + b*t + c.
    a   /= d;
    b   /= d;
    c   /= d;

    // Substituting t = y - a/3 gives y^3 + p*y + q, which is why every root subtracts a/3.
    val p   = (3 * b - a * a) / 3;
    val p3  = p / 3;
    val q   = (2 * a * a * a - 9 * a * b + 27 * c) / 27;
    val q2  = q / 2;
    val discriminant = q2 * q2 + p3 * p3 * p3;

    var u1: Double = 0.0
    var v1: Double = 0.0
    var root1: Double = 0.0
    var root2: Double = 0.0
    var root3: Double = 0.0

    if (discriminant < 0) {
        val mp3     = -p / 3
        val mp33    = mp3 * mp3 * mp3;
        val r       = Math.sqrt( mp33 );
        val t       = -q / (2 * r);
        // Clamping keeps rounding from pushing t outside acos's domain, which would yield NaN.
        val cosphi  = if (t < -1) -1.0 else if (t > 1) 1.0 else t;
        val phi     = Math.acos(cosphi);
        val crtr    = cuberoot(r);
        val t1      = 2 * crtr;

        root1 = t1 * Math.cos(phi / 3) - a / 3;
        root2 = t1 * Math.cos((phi + 2 * PI) / 3) - a / 3;
        root3 = t1 * Math.cos((phi + 4 * PI) / 3) - a / 3;

        return listOf(root1, root2, root3).filter{accept(it)}
    }

    // Only an exact zero counts as the double-root case. Nearby values take one of the other
    // branches.
    if (discriminant == 0.0) {
        u1 = if (q2 < 0) cuberoot(-q2) else -cuberoot(q2);
        root1 = 2 * u1 - a / 3;
        root2 = -u1 - a / 3;

        return listOf(root1, root2).filter{accept(it)}
    }

    // A positive discriminant means one real root, found by Cardano's formula.
    val sd  = Math.sqrt(discriminant);
    u1  = cuberoot(sd - q2);
    v1  = cuberoot(sd + q2);
    root1 = u1 - v1 - a / 3;

    return listOf(root1).filter{accept(it)}
}

/**
 * Snip an fcurve of x values, do not use on y
 * @param x0 snip x start point
 * @param x1 snip x end point
 * @return snipped fcurve
 */
fun FCurve.subX(x0: Double, x1: Double): FCurve {
    // Segments that overlap [x0, x1] are kept; the first and last are cut at x0 and x1 below.
    val synth = segments.filter {
        it.end.x > x0 && it.start.x < x1
    }.let {
        when (it.size) {
            // solve some special cases

            // no segment lies within the snip
            0 -> it

            // snip request was within a single segment
            1 -> listOf(it[0].sub(it[0].tForX(x0), it[0].tForX(x1)))

            // snip consists of multiple segments
            // create first, middle& last segments separately
            else -> {
                listOf(
                    it.first().sub(it[0].tForX(x0), 1.0)
                ) + it.subList(1, it.lastIndex) + listOf(
                    it.last().sub(0.0, it.last().tForX(x1))
                )
            }
        }
    }.let {
        // pad with a flat segment up to x1 if the curve ends before it
        if (!it.isEmpty() && !(it.last().end.x - x1 > -0.000001)) {
            it + Segment2D(it.last().end, Vector2(x1, it.last().end.y))
        } else {
            it
        }
    }.filter {
        // Drops zero-length segments, such as padding added when the end is already at x1.
        it.length > 0.0
    }

    return FCurve(synth)
}
