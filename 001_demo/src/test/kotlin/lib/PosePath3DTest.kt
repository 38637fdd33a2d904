/*
 * Checks the poses of a straight rectified path. Each pose matrix should put its origin on the
 * path, turn local -z onto the direction of travel and keep local +y as up. It also checks that
 * NonUniformPosePath3D re-times the same path through a walk list before sampling poses.
 */
package lib

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.pelvilin.extra.shapes.hobbycurve.hobbyCurve
import org.pelvilin.extra.shapes.rectify.rectified
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector3
import org.pelvilin.math.Vector4

class PosePath3DTest {
    // a straight path along +x, 10 long
    private val path = hobbyCurve(listOf(Vector3(0.0, 0.0, 0.0), Vector3(5.0, 0.0, 0.0), Vector3(10.0, 0.0, 0.0))).rectified(0.01, 10.0)

    /**
     * With w = 1 the translation applies, so this gives the origin of the pose frame.
     */
    private fun Matrix44.position() = (this * Vector4(0.0, 0.0, 0.0, 1.0)).xyz
    /**
     * With w = 0 only the rotation applies, which turns a local axis into its world direction.
     */
    private fun Matrix44.axis(v: Vector4) = (this * v).xyz
    private fun near(a: Vector3, b: Vector3) = a.distanceTo(b) < 1E-3

    @Test
    fun `poses sit on the path, looking along it with up kept`() {
        val pose = path.pose()
        // The values -0.5 and 1.0 check the ends: the expected position clamps t to 0..1, so t =
        // -0.5 must sit at the start, x = 0.
        for (t in listOf(-0.5, 0.0, 0.3, 1.0)) {
            val p = pose.pose(t)
            assertTrue(near(p.position(), Vector3(10.0 * t.coerceIn(0.0, 1.0), 0.0, 0.0)), "t=$t ${p.position()}")
            assertTrue(near(p.axis(Vector4(0.0, 0.0, -1.0, 0.0)), Vector3(1.0, 0.0, 0.0)), "forward at t=$t")
            assertTrue(near(p.axis(Vector4(0.0, 1.0, 0.0, 0.0)), Vector3(0.0, 1.0, 0.0)), "up at t=$t")
        }
        // On a straight path the blended pose is expected at x = 3, the same place as pose(0.3),
        // still looking along +x.
        val blended = pose.blendPose(0.3, 0.2, 0.5)
        assertTrue(near(blended.position(), Vector3(3.0, 0.0, 0.0)))
        assertTrue(near(blended.axis(Vector4(0.0, 0.0, -1.0, 0.0)), Vector3(1.0, 0.0, 0.0)))
    }

    @Test
    fun `a non-uniform pose path re-times the path through its walk`() {
        val walked = NonUniformPosePath3D(path.pose(), listOf(0.0, 0.25, 1.0))
        // Inputs outside 0..1 clamp to 0 and 1. The input 0.5 maps to 0.625, halfway between the
        // walk entries 0.25 and 1.0.
        assertEquals(listOf(0.0, 0.625, 1.0, 1.0), listOf(-1.0, 0.5, 1.0, 2.0).map { walked.warp(it) })
        // The warped 0.625 times the path length of 10 gives x = 6.25.
        assertTrue(near(walked.pose(0.5).position(), Vector3(6.25, 0.0, 0.0)))
    }
}
