/*
 * Thins a point set by weighted sample elimination. Each sample's weight sums a falloff over its
 * kd-tree neighbours within twice the Poisson disk radius for outputSize, and the weights feed a
 * heap built in init. eliminate pops the heap's top sample and subtracts its contribution from
 * each neighbour's weight until outputSize remain, and samples() then yields the survivors.
 */
package lib

import org.pelvilin.extra.kdtree.KDTreeNode
import org.pelvilin.math.EuclideanVector
import kotlin.math.max
import kotlin.math.pow

class WeightedSampleEliminatorT<T : EuclideanVector<T>>(
    val samples: List<T>,
    val kd: KDTreeNode<T>,
    val outputSize: Int,
    val domainArea: Double,
    val dimensions: Int,
    val alpha: Double = 8.0,
    val beta: Double = 0.65,
    val gamma: Double = 1.5
) {
    /**
     * Maps each point to its index; equal points keep only the last index, because toMap
     * overwrites earlier keys.
     */
    private val sampleToId = samples.mapIndexed { index, vector -> vector to index }.toMap()
    private val weights = samples.map { s ->
        val maxRadius = maxPoissonDiskRadius(outputSize)
        val near = kd.findAllInRadius(s, 2 * maxRadius, false)
        val weightFunction = weightFunction()
        near.sumByDouble { weightFunction(s.distanceTo(it)) }
    }.toMutableList()

    private val heap = Heap(weights, true, compareBy { it })

    init {
        heap.build()
    }

    fun maxPoissonDiskRadius(sampleCount: Int): Double {
        val sampleArea = domainArea / sampleCount

        return when (dimensions) {
            // In 2D, with domainArea 1.0 and sampleCount 100, sampleArea is 0.01, giving sqrt(0.01
            // / 3.4641) ≈ 0.0537.
            2 -> Math.sqrt(sampleArea / Math.sqrt(12.0))
            3 -> Math.pow(sampleArea / (4.0 * Math.sqrt(2.0)), 1.0 / 3.0)
            else -> error("${dimensions} dimensions not supported")
        }
    }

    fun weightFunction(): (Double) -> Double {
        val dmax = 2.0 * maxPoissonDiskRadius(outputSize)
        return if (useWeightLimiting) {
            // For 1000 inputs and 100 outputs, 0.65 * (1 - 0.1^1.5) ≈ 0.629 of dmax; closer
            // neighbours are weighted as if at that distance.
            val dmin = dmax * weightLimitFraction(samples.size, outputSize);
            { distance -> max(distance, dmin).let { (1.0 - it / dmax).pow(alpha) } }
        } else {
            { distance -> (1.0 - distance / dmax).pow(alpha) }
        }
    }

    fun samples(): Sequence<T> = sequence {
        for (i in 1 until heap.heapItemCount + 1) {
            yield(samples[heap.heap[i]])
        }
    }

    val useWeightLimiting = false

    fun eliminate() {
        val dmax = maxPoissonDiskRadius(outputSize) * 2.0
        val weightFunction = weightFunction()

        while (heap.heapItemCount > outputSize) {
            if (heap.heapItemCount >= 1) {
                val sampleId = heap.heap[1]
                heap.pop()
                val near = kd.findAllInRadius(samples[sampleId], dmax)
                for (s in near) {
                    val distance = s.distanceTo(samples[sampleId])
                    // Every neighbour the kd-tree returns must be in samples, or this throws.
                    val si = sampleToId[s]!!
                    // Skips the popped sample, which the neighbour search returns itself.
                    if (si != sampleId) {
                        weights[si] = weights[si] - weightFunction(distance)
                        // Each reduced weight is re-sifted, so the next pop sees the current
                        // order.
                        heap.itemMoveDown(si)
                    }
                }
            }
        }
    }

    fun weightLimitFraction(inputSize: Int, outputSize: Int): Double {
        return beta * (1.0 - (outputSize.toDouble() / inputSize)
            .pow(gamma))
    }
}
