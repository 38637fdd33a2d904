// Stand-in for the framework's shade and compute styles: keeps the shader text, parameters and bindings; runs nothing on execute.
package org.pelvilin.draw

import org.pelvilin.math.IntVector3

open class ShadeStyle {
    var vertexPreamble: String? = null
    var vertexTransform: String? = null
    var fragmentPreamble: String? = null
    var fragmentTransform: String? = null
    val parameterValues = mutableMapOf<String, Any>()

    fun parameter(name: String, value: Any) {
        parameterValues[name] = value
    }

    override fun toString() = "ShadeStyle(${parameterValues.keys})"
}

fun shadeStyle(builder: ShadeStyle.() -> Unit) = ShadeStyle().apply(builder)

class ComputeStyle {
    var computePreamble = ""
    var computeTransform = ""
    var workGroupSize = IntVector3(1, 1, 1)
    val parameters = mutableMapOf<String, Any>()
    val buffers = mutableMapOf<String, ShaderStorageBuffer>()
    val images = mutableMapOf<String, ImageBinding>()

    fun parameter(name: String, value: Any) {
        parameters[name] = value
    }

    fun buffer(name: String, buffer: ShaderStorageBuffer) {
        buffers[name] = buffer
    }

    fun image(name: String, binding: ImageBinding) {
        images[name] = binding
    }

    /** Runs nothing: compute results only a GPU would produce stay as they were. */
    fun execute(width: Int = 1, height: Int = 1, depth: Int = 1) =
        StubTrace.log { "execute(computeStyle ${width}x${height}x$depth, buffers=${buffers.keys}, images=${images.keys})" }
}

fun computeStyle(builder: ComputeStyle.() -> Unit) = ComputeStyle().apply(builder)

@JvmName("executeComputeStyle")
fun execute(computeStyle: ComputeStyle, width: Int = 1, height: Int = 1, depth: Int = 1) =
    computeStyle.execute(width, height, depth)
