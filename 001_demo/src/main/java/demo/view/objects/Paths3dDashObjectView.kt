/*
 * Cuts input 3D paths into dashes. splitPoints lays out dash start and end positions over the 0..1
 * range from the width, space and offset samplers. dashRectified rectifies each path, splits it at
 * those positions and keeps alternate pieces. All paths share the same split positions for a given
 * time.
 */
package demo.view.objects

import demo.model.Layer
import demo.view.IObjectView
import demo.view.LayerView
import org.koin.core.component.KoinComponent
import org.pelvilin.extra.shapes.rectify.rectified
import org.pelvilin.shape.Path3D
import kotlin.math.ceil

@ObjectTypeName("paths-3d-dash")
@ObjectInputType(Path3D::class)
@ObjectOutputType(Path3D::class)
class Paths3dDashObjectView(override val obj: Layer.Object, override val layerView: LayerView) : IObjectView(), KoinComponent {
    override val renderable: Boolean = true
    override val outputFunction = "dashRectified"

    @ObjectFunction("input")
    fun input(seconds: Double): List<Path3D> =
        (functions1["input"] as? (Double) -> List<Path3D>)?.invoke(seconds) ?: emptyList()

    @ObjectFunction("dash-offset")
    fun dashOffset(seconds: Double) = samplers["dash-offset"]?.invoke(seconds) ?: 0.0

    @ObjectFunction("dash-width")
    fun dashWidth(seconds: Double) = samplers["dash-width"]?.invoke(seconds) ?: 0.02

    @ObjectFunction("dash-space")
    fun dashSpace(seconds: Double) = samplers["dash-space"]?.invoke(seconds) ?: 0.02

    // alternating start and end positions of the dashes along the rectified path
    private fun splitPoints(seconds: Double): List<Double> {
        val dw = dashWidth(seconds)
        // One period is a dash plus the gap after it; with the defaults this is 0.02 + 0.02 =
        // 0.04.
        val rw = dashWidth(seconds) + dashSpace(seconds)
        // The offset is taken as a fraction of one period, so an offset of 1.25 shifts the dashes
        // by 0.25 * rw.
        val dashOffset = dashOffset(seconds).mod(1.0) * rw
        val count = 1.0 / rw
        // Enough periods to span 1.0: with rw 0.04 the count is 25, giving 50 split positions.
        val ic = ceil(count).toInt()
        return List(ic * 2) {
            // Even indices give a dash start and odd indices its end dw later. With no offset this
            // gives 0.0, 0.02, 0.04, 0.06 and so on. A non-zero offset pushes the last positions
            // past 1.0.
            dashOffset + (it / 2) * rw + it.mod(2) * dw
        }
    }

    override fun builtInFunctions() = mapOf(
            "dashRectified" to { seconds: Double ->
                val spoints = splitPoints(seconds)
                input(seconds).flatMap {
                    it.rectified(1E-5).splitAt(spoints).filterIndexed { index, _ ->
                        when (index % 2) {
                            // Every second piece of each path is kept, starting with its first.
                            0 -> true
                            else -> false
                        }
                    }
                }
            }
    )

    override fun close() {
    }
}
