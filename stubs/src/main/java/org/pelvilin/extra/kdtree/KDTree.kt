// Stand-in for the framework's kd-tree: nearest-neighbour range queries over Euclidean vectors, computed for real.
package org.pelvilin.extra.kdtree

import org.pelvilin.math.EuclideanVector

class KDTreeNode<T : EuclideanVector<T>>(
    val item: T,
    val axis: Int,
    val lower: KDTreeNode<T>?,
    val higher: KDTreeNode<T>?
) {
    /** Every item within [radius] of [query]; items equal to it only when [includeQuery]. */
    fun findAllInRadius(query: T, radius: Double, includeQuery: Boolean = true): List<T> {
        val result = mutableListOf<T>()
        fun visit(node: KDTreeNode<T>?) {
            if (node == null) return
            if (node.item.squaredDistanceTo(query) <= radius * radius && (includeQuery || node.item != query)) result.add(node.item)
            val d = query[node.axis] - node.item[node.axis]
            visit(if (d < 0) node.lower else node.higher)
            if (d * d <= radius * radius) visit(if (d < 0) node.higher else node.lower)
        }
        visit(this)
        return result
    }
}

private fun <T : EuclideanVector<T>> build(items: List<T>, depth: Int): KDTreeNode<T>? {
    if (items.isEmpty()) return null
    val axis = depth % items.first().dimensions
    val sorted = items.sortedBy { it[axis] }
    val m = sorted.size / 2
    return KDTreeNode(sorted[m], axis, build(sorted.subList(0, m), depth + 1), build(sorted.subList(m + 1, sorted.size), depth + 1))
}

/** A balanced tree of at least one item, split at the median along the axes in turn. */
fun <T : EuclideanVector<T>> buildKDTree(items: List<T>): KDTreeNode<T> = requireNotNull(build(items, 0)) { "no items" }
