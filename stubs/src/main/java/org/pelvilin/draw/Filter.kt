// Stand-in for the framework's filters: keeps the shader text and the parameters; apply runs nothing (and traces with -Dstubs.trace=true).
package org.pelvilin.draw

import org.pelvilin.shape.Rectangle

/** Shader source for a filter. */
class Shader(val code: String, val name: String)

fun filterShaderFromCode(fragmentShaderCode: String, name: String) = Shader(fragmentShaderCode, name)

open class Filter(val shader: Shader? = null) {
    /** The filter's parameters; subclasses use it as a property delegate (`var gain: Double by parameters`). */
    val parameters = mutableMapOf<String, Any>()

    open fun apply(source: Array<ColorBuffer>, target: Array<ColorBuffer>, clip: Rectangle? = null) {
        StubTrace.log {
            "filter ${this::class.simpleName ?: shader?.name}(${parameters.entries.joinToString { "${it.key}=${it.value}" }}) " +
                    "${source.toList()} -> ${target.toList()}" + (clip?.let { " clip=$it" } ?: "")
        }
    }

    fun apply(source: ColorBuffer, target: ColorBuffer, clip: Rectangle? = null) = apply(arrayOf(source), arrayOf(target), clip)

    open fun destroy() {}
}

open class Filter1to1(shader: Shader? = null) : Filter(shader)

open class Filter2to1(shader: Shader? = null) : Filter(shader) {
    fun apply(source0: ColorBuffer, source1: ColorBuffer, target: ColorBuffer, clip: Rectangle? = null) =
        apply(arrayOf(source0, source1), arrayOf(target), clip)
}
