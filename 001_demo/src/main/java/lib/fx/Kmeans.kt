/*
 * Quantizes the source image's colors on the GPU, running one k-means step per apply call. Each
 * call first zeroes the integer sums. It then assigns each pixel to its nearest mean, writes that
 * cluster's initialMeans color to the target and adds the pixel into the cluster's sums. Finally
 * it replaces each mean by its cluster average. Means stay in the clusters buffer between calls,
 * so repeated calls keep refining them, while the output palette stays at initialMeans, which only
 * the constructor writes here.
 */
package lib.fx

import kotlin.random.Random
import org.pelvilin.draw.BufferPrimitiveType
import org.pelvilin.draw.ColorBuffer
import org.pelvilin.draw.ColorFormat
import org.pelvilin.draw.ColorType
import org.pelvilin.draw.Filter1to1
import org.pelvilin.draw.computeStyle
import org.pelvilin.draw.createEquivalent
import org.pelvilin.draw.execute
import org.pelvilin.draw.font.BufferAccess
import org.pelvilin.draw.imageBinding
import org.pelvilin.draw.isEquivalentTo
import org.pelvilin.draw.shaderStorageBuffer
import org.pelvilin.draw.shaderStorageFormat
import org.pelvilin.extra.noise.uniform
import org.pelvilin.internal.Driver
import org.pelvilin.math.IntVector3
import org.pelvilin.math.Vector3
import org.pelvilin.shape.Rectangle

/**
 * clusterCount sizes both storage buffers and is baked into every shader loop bound, so it cannot
 * change after construction; random only picks the starting colors.
 */
class Kmeans(
    val clusterCount: Int = 32,
    val random: Random = Random.Default
) : Filter1to1() {

    // "means" and "initialMeans" both start out with the same random colors
    val clusters = shaderStorageBuffer(shaderStorageFormat {
        primitive("means", BufferPrimitiveType.VECTOR4_FLOAT32, clusterCount)
        primitive("initialMeans", BufferPrimitiveType.VECTOR4_FLOAT32, clusterCount)
    }).apply {
        // clusterCount colors with each RGB component drawn from 0.0 to 1.0.
        val means = (0 until clusterCount).map {
            Vector3.uniform(0.0, 1.0, random)
        }
        this.put {
            // The fields lie one after the other, so the first pass fills means and the second
            // fills initialMeans with the same colors; the trailing 0.0f pads each entry to the
            // four floats of a VECTOR4_FLOAT32.
            for (dup in 0 until 2) {
                for (i in 0 until clusterCount) {
                    write(means[i])
                    write(0.0f)
                }
            }
        }
    }

    /**
     * Integer vectors because the shader accumulates with atomicAdd: rgb hold channel sums scaled
     * to 0..255, and a grows by 255 per pixel, so dividing gives an average back in 0..1; e.g. red
     * values 1.0 and 0.5 add 255 + 127 = 382 over a = 510, a mean of about 0.749.
     */
    val sums = shaderStorageBuffer(shaderStorageFormat {
        primitive("sums", BufferPrimitiveType.VECTOR4_INT32, clusterCount)
    })

    /**
     * Must run before updateSums on every call, otherwise sums from earlier frames would pile onto
     * the new ones.
     */
    val resetSums = computeStyle {
        computeTransform =
            """
            for (int i = 0; i < $clusterCount; ++i) {
                b_sums.sums[i] = ivec4(0); 
            }
        """
        buffer("sums", sums)
    }

    val updateSums = computeStyle {

        // Nearest mean by Euclidean RGB distance; the strict less-than keeps the lower index on
        // ties.
        computeTransform = """
            ivec2 idx = ivec2(gl_GlobalInvocationID.xy);
            float minDist = 1E10;
            int minArg = -1;
            vec4 color = imageLoad(p_source, idx);
            for (int i = 0; i < $clusterCount; ++i) {
                float d = distance(color.rgb, b_clusters.means[i].rgb);
                 if (d < minDist) {
                    minDist = d;
                    minArg = i;
                 }
                 
                
            }
            imageStore(p_target, idx, vec4(b_clusters.initialMeans[minArg].rgb, 1.0));
            atomicAdd(b_sums.sums[minArg].r, int(color.r * 255.0));
            atomicAdd(b_sums.sums[minArg].g, int(color.g * 255.0));
            atomicAdd(b_sums.sums[minArg].b, int(color.b * 255.0));
            atomicAdd(b_sums.sums[minArg].a, 255);
        """.trimIndent()

        buffer("clusters", clusters)
        buffer("sums", sums)
    }

    /**
     * A cluster that received no pixels (a == 0) keeps its previous mean instead of dividing by
     * zero.
     */
    val updateClusters = computeStyle {
        computeTransform = """
            for (int i = 0; i < $clusterCount; ++i) {
            if (b_sums.sums[i].a > 0) { 
                vec3 mean = (vec3(b_sums.sums[i].rgb) )  / float(b_sums.sums[i].a);
                
                 b_clusters.means[i] = vec4(mean, 1.0);
                 }
            }
        """.trimIndent()

        buffer("clusters", clusters)
        buffer("sums", sums)

        // The shader loops over all clusters itself, so a single invocation does the whole update.
        workGroupSize = IntVector3(1, 1, 1)
    }

    /**
     * Cached between calls so the copies are only reallocated when the buffers stop matching.
     */
    var sourceCopy: ColorBuffer? = null
    var targetCopy: ColorBuffer? = null
    override fun apply(source: Array<ColorBuffer>, target: Array<ColorBuffer>, clip: Rectangle?) {

        // format and type are ignored, the copies are always RGBa FLOAT16
        if (sourceCopy != null && !sourceCopy!!.isEquivalentTo(source[0], false, false, false, true, true)) {
            // A copy that no longer matches is destroyed and cleared here, so the null checks
            // below allocate a fresh one.
            sourceCopy?.destroy()
            sourceCopy = null
        }

        if (targetCopy != null && !targetCopy!!.isEquivalentTo(target[0], false, false, false, true, true)) {
            targetCopy?.destroy()
            targetCopy = null
        }

        if (sourceCopy == null) {
            sourceCopy = source[0].createEquivalent(format = ColorFormat.RGBa, type = ColorType.FLOAT16)
        }

        if (targetCopy == null) {
            targetCopy = target[0].createEquivalent(format = ColorFormat.RGBa, type = ColorType.FLOAT16)
        }

        // The compute shaders read only from the copy, refreshed from the source on every call.
        source[0].copyTo(sourceCopy!!)

        // Order matters: reset, assign and accumulate, then update means from the finished sums.
        resetSums.execute()

        updateSums.image("source", sourceCopy!!.imageBinding(0, BufferAccess.READ))
        updateSums.image("target", targetCopy!!.imageBinding(0, BufferAccess.WRITE))
        // Dispatches over the source's effective pixel size, one invocation per pixel coordinate.
        updateSums.execute(source[0].effectiveWidth, source[0].effectiveHeight)

        updateClusters.execute()
        // Blocks until the queued GPU work finishes, so the target copy holds the shader results
        // before it is copied out.
        Driver.instance.finish()
        targetCopy!!.copyTo(target[0])
    }
}
