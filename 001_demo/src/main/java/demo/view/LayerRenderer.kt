package demo.view

import io.github.oshai.kotlinlogging.KotlinLogging
import org.pelvilin.color.ColorRGBa

private val logger = KotlinLogging.logger {  }


/**
 * Component-wise product including alpha, e.g. (1, 0.5, 0.2, 1) times (0.5, 0.5, 1, 0.5) gives
 * (0.5, 0.25, 0.2, 0.5).
 */
operator fun ColorRGBa.times(other: ColorRGBa): ColorRGBa {
    return ColorRGBa(
        this.r * other.r,
        this.g * other.g,
        this.b * other.b,
        this.alpha * other.alpha
    )
}
