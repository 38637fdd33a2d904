/*
 * Heap keeps indices into a data list, ordered by the comparator applied to their values; the
 * boolean picks max order when true and min order when false. build must run before use. pop
 * returns an index while peek returns the top value. When a value changes in place, itemMoveDown
 * or itemMoveUp restores the order.
 */
package lib

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class HeapTest {
    @Test
    fun `pop gives ids in key order for max and min heaps`() {
        val data = listOf(5, 1, 4, 2, 3)
        val max = Heap(data, true, compareBy { it }).apply { build() }
        // Values 5, 1, 4, 2, 3 sit at indices 0..4, so descending by value gives 0, 2, 4, 3, 1.
        assertEquals(listOf(0, 2, 4, 3, 1), List(5) { max.pop() })
        val min = Heap(data, false, compareBy { it }).apply { build() }
        assertEquals(1, min.peek())
        assertEquals(1, min.pop())
        // Once popped, an index no longer counts as contained.
        assertFalse(min.contains(1))
        assertTrue(min.contains(0))
    }

    @Test
    fun `an item whose key changed moves to its place`() {
        val data = mutableListOf(5.0, 1.0, 4.0, 2.0)
        val heap = Heap(data, true, compareBy { it }).apply { build() }
        // Lowering the top value in a max heap needs a move down; 4.0 at index 2 rises to the top.
        data[0] = 0.0
        heap.itemMoveDown(0)
        assertEquals(4.0, heap.peek())
        data[1] = 9.0
        heap.itemMoveUp(1)
        assertEquals(9.0, heap.peek())
        // The remaining order is index 1 (9.0), 2 (4.0), 3 (2.0) and 0 (0.0).
        assertEquals(listOf(1, 2, 3, 0), List(4) { heap.pop() })
    }
}
