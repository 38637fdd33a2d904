/*
 * An indexed binary heap over a fixed list. heap holds data indices in 1-based slots, heapPos maps
 * each data index back to its slot, and swapItems keeps the two arrays in step. build must run
 * first to fill and heapify them. pop swaps the top to the end of the live range and shrinks
 * heapItemCount, so popped ids keep a slot past that count, which is what contains tests. After an
 * item's ordering changes, itemMoveUp, itemMoveDown or heapOrder restore heap order from its slot.
 */
package lib

class Heap<T>(val data: List<T>, val maxHeap: Boolean, val cmp: Comparator<T>) {
    /**
     * Slot 0 stays unused, so the parent of slot i is i/2 and its children are 2i and 2i+1.
     */
    val heap = IntArray(data.size+1)
    val heapPos = IntArray(data.size)
    var heapItemCount = data.size
        private set

    fun build() {

        (0 until data.size).forEach {
                heapPos[it] = it + 1
        }
        (1 .. data.size).forEach {
            heap[it] = it - 1
        }

        (heapItemCount / 2 downTo 1).forEach { heapMoveDown(it) }
    }

    fun peek(): T {
        require(heapItemCount >= 1) { "heap is empty" }
        return data[heap[1]]
    }


    /**
     * Returns the popped item's data index, not the element itself.
     */
    fun pop(): Int {
        require(heapItemCount >= 1) { "heap is empty" }
        val top = heap[1]
        swapItems(1, heapItemCount)
        heapItemCount--
        heapMoveDown(1)
        return top
    }


    fun heapOrder(ix: Int): Boolean {

        if (ix > heapItemCount) return false
        if (heapMoveUp(ix)) {
            return true
        } else {
            return heapMoveDown(ix)
        }
    }

    fun itemMoveUp(id: Int): Boolean {
        val ix = heapPos[id]
        return heapMoveUp(ix)
    }


    fun itemMoveDown(id: Int): Boolean {
        val ix = heapPos[id]
        return heapMoveDown(ix)
    }

    fun heapMoveUp(ix: Int): Boolean {
        var ix1 = ix
        val org = ix
        while (ix1 >= 2) {
            val parent = ix1 / 2
            if (notInOrder(parent, ix1)) {
                swapItems(parent, ix1)
                ix1 = parent
            } else break
        }
        return ix1 != org
    }


    fun heapMoveDown(ix: Int): Boolean {
        var ix1 = ix
        val org = ix
        var child = ix1 * 2
        // Runs only while both children are live, stepping to whichever child should rise; a lone
        // last child is handled after the loop.
        while (child + 1 <= heapItemCount) {
            if (notInOrder(child, child + 1)) child++
            if (notInOrder(ix1, child)) {
                swapItems(ix1, child)
                ix1 = child
                child = ix1 * 2
            } else break
        }
        // With two live items the loop never runs from slot 1, so only this check compares slot 1
        // with slot 2.
        if (child <= heapItemCount && notInOrder(ix1, child)) {
            swapItems(ix1, child)
            return true
        }
        return ix1 != org
    }


    fun notInOrder(ix1: Int, ix2: Int): Boolean {
        // A parent is out of order when it compares smaller in a max heap, or larger in a min
        // heap.
        return if (maxHeap) cmp.compare(data[heap[ix1]], data[heap[ix2]]) < 0
        else cmp.compare(data[heap[ix1]], data[heap[ix2]]) > 0
    }

    private fun swapItems(ix1: Int, ix2: Int) {
        val t = heap[ix1]
        heap[ix1] = heap[ix2]
        heap[ix2] = t
        heapPos[heap[ix1]] = ix1
        heapPos[heap[ix2]] = ix2
    }

    operator fun get(ix: Int): T {
        require(ix >= 1)
        require(ix <= heapItemCount)
        return data[heap[ix]]
    }

    fun contains(id: Int): Boolean {
        require(id >= 0)
        return heapPos[id] <= heapItemCount
    }

    fun heapPos(id: Int): Int {
        val position = heapPos[id]
        require(position <= heapItemCount)
        return position
    }
}
