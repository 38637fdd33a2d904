/*
 * Turns each input pose provider into count poses spread in time. Copy i gets a parameter q
 * running from 0 to 1, and the offset samplers are evaluated at that q. The resulting offsets are
 * blended, and the pose is taken at the offset time wrapped into 0..1. The object itself is not
 * renderable.
 */
package demo.view.objects

import demo.model.Layer
import demo.view.IObjectView
import demo.view.LayerView
import kotlin.math.roundToInt
import lib.ParametricPoseProvider
import org.pelvilin.math.Matrix44
import org.pelvilin.math.mix

@ObjectTypeName("pose-transform")
@ObjectInputType(ParametricPoseProvider::class)
@ObjectOutputType(Matrix44::class)
class PoseTransformObjectView(override val obj: Layer.Object, override val layerView: LayerView) : IObjectView() {
    override val renderable: Boolean = false

    override val outputFunction = "transform"

    fun input(seconds: Double): List<ParametricPoseProvider> =
        (functions1["input"] as? (Double) -> List<ParametricPoseProvider>)?.invoke(seconds) ?: emptyList()

    /**
     * The sampled count is rounded and defaults to 1. A count of zero or less yields no poses.
     */
    fun count(seconds: Double) = samplers["count"]?.invoke(seconds)?.roundToInt() ?: 1

    fun offset0(seconds: Double) = samplers["offset-0"]?.invoke(seconds) ?: 0.0

    fun offset1(seconds: Double) = samplers["offset-1"]?.invoke(seconds) ?: 0.0

    fun offsetBlend(seconds: Double) = samplers["offset-blend"]?.invoke(seconds) ?: 0.0

    override fun builtInFunctions(): Map<String, (Double) -> Any> = mapOf(
            "transform" to { seconds: Double ->
                val count = count(seconds)
                val offsetBlend = offsetBlend(seconds)
                input(seconds).flatMap { pose ->
                    (0 until count).map {
                        // Spreads the copies evenly, so a count of 3 gives q values 0, 0.5 and 1.
                        // A single copy uses 0, which avoids dividing by zero.
                        val q = if (count > 1) (it.toDouble() / ((count - 1).toDouble())) else 0.0
                        // The offsets are sampled at q, not at seconds, so they vary across
                        // copies. A blend of 0 uses offset-0 alone and 1 uses offset-1.
                        val offset = mix(offset0(q), offset1(q), offsetBlend);
                        // Wraps the time, so 0.9 plus an offset of 0.3 becomes 0.2.
                        pose.pose((seconds + offset).mod(1.0))
                    }
                }
            }
    )

    override fun close() {

    }
}
