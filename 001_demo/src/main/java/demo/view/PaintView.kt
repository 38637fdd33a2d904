package demo.view

import demo.model.Layer
import demo.model.PaintStyle
import org.pelvilin.draw.ColorBuffer
import org.pelvilin.draw.DepthTestPass
import org.pelvilin.draw.Drawer
import org.pelvilin.draw.ShadeStyle
import org.pelvilin.extra.fcurve.efcurve
import org.pelvilin.extra.fcurve.fcurve

/**
 * A layer paint on its paint style's shade style: the paint's fcurves (with the object's constants)
 * and functions become shade style parameters, its inputs become textures, and depth-write and
 * depth-test go to the drawer.
 */
class PaintView(
    val shadeStyle: ShadeStyle,
    val paintStyle: PaintStyle,
    val paint: Layer.Paint,
    val constants: Map<String, Double>,
    val layerView: LayerView
) : AutoCloseable {
    private val samplers = paint.fcurves.mapValues { fcurve(efcurve(it.value, constants)).sampler(false) }
    private val functions = paint.functions.mapValues { compile1(it.value, Double.NaN, layerView.environment) }

    /**
     * The shade style is shared by every paint of its style, so each call sets every parameter.
     * An input with several assets binds them as name0, name1, …; "@name" binds a render target.
     */
    fun apply(drawer: Drawer, targetManager: TargetManager, images: AssetLoader<*>, time: Double) {
        samplers.forEach { (name, sampler) -> shadeStyle.parameter(name, sampler(time)) }
        functions.forEach { (name, function) -> function(time)?.let { shadeStyle.parameter(name, it) } }
        paint.inputs.forEach { (name, assets) ->
            assets.forEachIndexed { i, asset ->
                val texture = if (asset.startsWith("@")) targetManager.resolveTarget(asset.drop(1)) else images[asset] as ColorBuffer
                shadeStyle.parameter(if (assets.size == 1) name else "$name$i", texture)
            }
        }
        paint.depthWrite?.let { drawer.depthWrite = it }
        paint.depthTest?.let { drawer.depthTestPass = if (it) DepthTestPass.LESS_OR_EQUAL else DepthTestPass.ALWAYS }
    }

    override fun close() {
    }
}
