/*
 * Evaluates the wired input once and then returns that cached value for every later call, whatever
 * x is.
 */
package demo.view.objects

import demo.model.Layer
import demo.view.IObjectView
import demo.view.LayerView

/**
 * Evaluates the input once and keeps returning the cached value
 */
@Suppress("unused")
@ObjectTypeName("static")
@ObjectInputType(Any::class)
@ObjectOutputType(Any::class)
class StaticObjectView(override val obj: Layer.Object, override val layerView: LayerView) : IObjectView() {
    override val renderable: Boolean = false
    override val outputFunction: String = "static"

    private var staticValue: Any? = null

    @ObjectFunction("input")
    fun input(x: Double): Any {
        if (staticValue == null) {
            val value = functions1["input"] as Function1<Double, Any>?
                ?: return emptyList<Any>()
            staticValue = value(x)
            return staticValue!!
        } else {
            return staticValue!!
        }
    }

    override fun builtInFunctions(): Map<String, (Double) -> Any> {
        // The built-in always passes 0.0, so the value it caches is the input at x = 0.
        return mapOf("static" to { _: Double -> input(0.0) })
    }

    override fun close() {
    }
}
