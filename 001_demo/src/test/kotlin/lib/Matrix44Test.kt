/*
 * Checks that Matrix44.limitRotation folds and clamps the heading of pure rotations built with
 * buildTransform. Each result is read back as the heading of the rotated x axis.
 */
package lib

import kotlin.math.atan2
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector4
import org.pelvilin.math.transforms.buildTransform

class Matrix44Test {
    /**
     * The direction has w = 0, so any translation in the matrix is ignored. atan2(y, x) gives the
     * heading in degrees, in the range -180 to 180.
     */
    private fun heading(m: Matrix44) = (m * Vector4(1.0, 0.0, 0.0, 0.0)).let { Math.toDegrees(atan2(it.y, it.x)) }
    private fun rotation(degrees: Double) = buildTransform { rotate(degrees) }

    @Test
    fun `limitRotation folds the heading into plus or minus 90 degrees and clamps it`() {
        // as its comments say: a heading of 10 degrees folds to -10, 80 to -80, which clamps to -45
        assertEquals(-10.0, heading(rotation(10.0).limitRotation(45.0)), 1E-9)
        assertEquals(-45.0, heading(rotation(80.0).limitRotation(45.0)), 1E-9)
        // A heading of -100 degrees must come back as +45, the clamp limit on the positive side.
        assertEquals(45.0, heading(rotation(-100.0).limitRotation(45.0)), 1E-9)
    }

}
