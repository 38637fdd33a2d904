// Stand-in for the framework's polar coordinate: angle in degrees, radius.
package org.pelvilin.math

import kotlin.math.cos
import kotlin.math.sin

data class Polar(val theta: Double, val radius: Double = 1.0) {
    val cartesian get() = Vector2(cos(theta.asRadians), sin(theta.asRadians)) * radius
}
