/*
 * Checks that Kmeans means are reproducible with a seeded Random and that its targetCopy buffer is
 * reused across apply calls onto a target of the same size.
 */
package lib.fx

import java.nio.ByteBuffer
import kotlin.random.Random
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertSame
import org.junit.jupiter.api.Test
import org.pelvilin.draw.colorBuffer

class KmeansTest {
    /**
     * Reads the cluster buffer into 128 bytes (4 × 16 × 2), which can be compared with ByteBuffer
     * equality.
     */
    private fun means(kmeans: Kmeans) = ByteBuffer.allocate(4 * 16 * 2).also { kmeans.clusters.read(it) }

    @Test
    fun `a seeded generator gives reproducible means, and the target copy lasts while the target keeps its size`() {
        assertEquals(means(Kmeans(4, Random(7))), means(Kmeans(4, Random(7))))
        assertNotEquals(means(Kmeans(4, Random(7))), means(Kmeans(4, Random(8))))

        val kmeans = Kmeans(4, Random(7))
        val target = colorBuffer(32, 16)
        kmeans.apply(colorBuffer(64, 32), target)
        val copy = kmeans.targetCopy
        // A second apply onto the same 32×16 target must keep the very same targetCopy instance.
        kmeans.apply(colorBuffer(64, 32), target)
        assertSame(copy, kmeans.targetCopy)
    }
}
