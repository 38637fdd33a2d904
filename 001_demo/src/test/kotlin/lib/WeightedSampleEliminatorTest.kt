/*
 * Checks that WeightedSampleEliminatorT, given 400 seeded random points and a KD-tree over them,
 * keeps exactly 100 distinct input points. The kept points must be spread wider than a plain
 * subset of the same size.
 */
package lib

import kotlin.random.Random
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.pelvilin.extra.kdtree.buildKDTree
import org.pelvilin.math.Vector2

class WeightedSampleEliminatorTest {
    /**
     * The smallest distance over all pairs, found by comparing each point with every later one.
     */
    private fun List<Vector2>.minDistance() = flatMapIndexed { i, a -> drop(i + 1).map { a.distanceTo(it) } }.min()

    @Test
    fun `elimination keeps the requested number of input points, spread further apart`() {
        val random = Random(1)
        val input = List(400) { Vector2(random.nextDouble(), random.nextDouble()) }
        val eliminator = WeightedSampleEliminatorT(input, buildKDTree(input), 100, 1.0, 2)
        eliminator.eliminate()
        val output = eliminator.samples().toList()
        assertEquals(100, output.toSet().size)
        assertTrue(input.containsAll(output))
        // The first 100 input points are an unfiltered random subset of the same size. The
        // eliminated set must at least double their minimum spacing.
        assertTrue(output.minDistance() > 2 * input.take(100).minDistance(), "${output.minDistance()}")
    }
}
