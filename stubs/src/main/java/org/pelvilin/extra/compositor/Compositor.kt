// Stand-in for the framework's compositor: builds the layer tree; drawing a composite runs the draw blocks and applies (traces) the post and blend filters, computing nothing.
package org.pelvilin.extra.compositor

import org.pelvilin.draw.ColorBuffer
import org.pelvilin.draw.Drawer
import org.pelvilin.draw.Filter
import org.pelvilin.draw.RenderTarget
import org.pelvilin.draw.isolatedWithTarget
import org.pelvilin.draw.renderTarget

open class Layer {
    val children = mutableListOf<Layer>()
    val drawFunctions = mutableListOf<() -> Unit>()
    val postFilters = mutableListOf<Pair<Filter, Filter.() -> Unit>>()
    var blendFilter: Pair<Filter, Filter.() -> Unit>? = null
    private var target: RenderTarget? = null

    internal fun render(drawer: Drawer): ColorBuffer {
        val active = RenderTarget.active
        val rt = target?.takeIf { it.width == active.width && it.height == active.height }
            ?: renderTarget(active.width, active.height, active.contentScale) { colorBuffer(); depthBuffer() }.also { target = it }
        drawer.isolatedWithTarget(rt) {
            for (f in drawFunctions) f()
        }
        // Each child's result is thrown away here, so children never show in the composite and the
        // blend filter below gets this layer's own buffer as both inputs, unlike the framework,
        // which blends each child's output onto its parent's.
        for (child in children) child.render(drawer)
        var source: ColorBuffer = rt.colorBuffer(0)
        for ((filter, configure) in postFilters) {
            filter.configure()
            val result = ColorBuffer(source.width, source.height, source.contentScale, source.format, source.type)
            filter.apply(source, result)
            source = result
        }
        blendFilter?.let { (filter, configure) ->
            filter.configure()
            filter.apply(arrayOf(source, source), arrayOf(source))
        }
        return source
    }
}

class Composite : Layer() {
    /** Renders the layer tree and draws the result. */
    fun draw(drawer: Drawer) {
        val result = render(drawer)
        drawer.isolated {
            drawer.defaults()
            drawer.image(result)
        }
    }
}

fun compose(function: Layer.() -> Unit): Composite = Composite().apply(function)

fun Layer.layer(function: Layer.() -> Unit): Layer = Layer().apply(function).also { children.add(it) }

fun Layer.draw(function: () -> Unit) {
    drawFunctions.add(function)
}

@Suppress("UNCHECKED_CAST")
fun <F : Filter> Layer.post(filter: F, configure: F.() -> Unit = {}): F {
    postFilters.add(filter to (configure as Filter.() -> Unit))
    return filter
}

@Suppress("UNCHECKED_CAST")
fun <F : Filter> Layer.blend(filter: F, configure: F.() -> Unit = {}): F {
    blendFilter = filter to (configure as Filter.() -> Unit)
    return filter
}
