package demo.view

import demo.model.Layer
import org.pelvilin.color.ColorRGBa
import org.pelvilin.extra.fcurve.FCurve
import org.pelvilin.extra.fcurve.MultiFCurve
import org.pelvilin.extra.fcurve.double
import org.pelvilin.extra.fcurve.rgba
import org.pelvilin.extra.fcurve.vector3
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3
import org.pelvilin.math.transforms.buildTransform

/**
 * The view of every layer object whose type has no view class of its own: the drawn types, cameras
 * and effects. Each object function is taken from the object's functions, else from its fcurve of
 * the same name, else from a default.
 */
class ObjectView(override val obj: Layer.Object, override val layerView: LayerView) : IObjectView(), RenderableObjectView {
    override val renderable = true
    override val outputFunction = "transform"

    val effectivePaint: Pair<Layer.Paint, Map<String, Double>>? get() = effectivePaint()

    /**
     * Instances drawn when no transform buffers are given; 1 without an instances block.
     */
    val instanceCount: Int get() = obj.instances?.count ?: 1

    /**
     * Samples the fcurves x, y, z, rx, ry, rz (degrees), scale, fill-r/g/b/a, stroke-r/g/b/a,
     * tint-r/g/b/a and text-index at object time. Colours default to white.
     */
    class Animation(fcurves: Map<String, FCurve>) : MultiFCurve(fcurves) {
        val positionSampler = vector3("x", "y", "z").sampler()
        val rotationSampler = vector3("rx", "ry", "rz").sampler()
        val scaleSampler = double("scale", 1.0).sampler()
        val fillSampler = rgba("fill-r", "fill-g", "fill-b", "fill-a", ColorRGBa.WHITE).sampler()
        val strokeSampler = rgba("stroke-r", "stroke-g", "stroke-b", "stroke-a", ColorRGBa.WHITE).sampler()
        val tintSampler = rgba("tint-r", "tint-g", "tint-b", "tint-a", ColorRGBa.WHITE).sampler()
        val textIndexSampler = double("text-index", 0.0).sampler()

        fun fill(t: Double) = fillSampler(t)
        fun stroke(t: Double) = strokeSampler(t)

        // Points are scaled, rotated about x, then y, then z, and translated last.
        fun transform(t: Double): Matrix44 {
            val r = rotationSampler(t)
            return buildTransform {
                translate(positionSampler(t))
                rotate(Vector3.UNIT_Z, r.z)
                rotate(Vector3.UNIT_Y, r.y)
                rotate(Vector3.UNIT_X, r.x)
                scale(scaleSampler(t))
            }
        }
    }

    val animation by lazy { Animation(fcurves) }

    fun transform(t: Double): Matrix44 = objectFunctions.transform(t)

    inner class ObjectFunctions {
        private fun value(name: String, t: Double): Any? = functions1[name]?.invoke(t)
        private fun number(name: String, t: Double, default: Double): Double =
            (value(name, t) as Number?)?.toDouble() ?: samplers[name]?.invoke(t) ?: default

        fun assetIndex(t: Double) = number("asset-index", t, 0.0)
        fun zIndex(t: Double) = number("z-index", t, 0.0).toInt()
        fun transform(t: Double) = value("transform", t) as Matrix44? ?: animation.transform(t)
        fun magnitude(t: Double) = number("magnitude", t, 720.0)
        fun orthoNear(t: Double) = number("ortho-near", t, 1000.0)
        fun orthoFar(t: Double) = number("ortho-far", t, -1000.0)
        fun fov(t: Double) = number("fov", t, 45.0)
        fun perspectiveNear(t: Double) = number("perspective-near", t, 0.1)
        fun perspectiveFar(t: Double) = number("perspective-far", t, 1000.0)
        // A paint runs on object time unless a paint-time function or fcurve remaps it.
        fun paintTime(t: Double) = number("paint-time", t, t)
        fun fill(t: Double) = value("fill", t) as ColorRGBa? ?: animation.fill(t)
        fun stroke(t: Double): ColorRGBa? = value("stroke", t) as ColorRGBa? ?: animation.stroke(t)
        fun strokeWeight(t: Double) = number("stroke-weight", t, 1.0)
        fun imageTint(t: Double) = value("image-tint", t) as ColorRGBa? ?: animation.tintSampler(t)
        fun imageLeft(t: Double) = number("image-left", t, 0.0)
        fun imageTop(t: Double) = number("image-top", t, 0.0)
        fun imageRight(t: Double) = number("image-right", t, 1.0)
        fun imageBottom(t: Double) = number("image-bottom", t, 1.0)
        fun anchor(t: Double) = value("anchor", t) as Vector2? ?: Vector2(number("anchor-x", t, 0.5), number("anchor-y", t, 0.5))
        fun c0(t: Double) = number("c0", t, 0.0)
        fun c1(t: Double) = number("c1", t, 1.0)
        fun cutOffset0(p: Double) = number("cut-offset-0", p, 0.0)
        fun cutOffset1(p: Double) = number("cut-offset-1", p, 0.0)
        fun cutOffsetBlend(t: Double) = number("cut-offset-blend", t, 0.0)
        fun fontIndex(t: Double) = number("font-index", t, 0.0).toInt()
        fun textBox(t: Double) = value("text-box", t) as Vector2? ?: Vector2(number("text-box-width", t, 1280.0), number("text-box-height", t, 720.0))
    }

    val objectFunctions = ObjectFunctions()

    override fun close() {
    }
}
