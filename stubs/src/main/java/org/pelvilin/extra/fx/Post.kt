// Stand-in for the framework's post-processing extension: draws the later extensions into a target, then calls the post function with input and output buffers (nothing is computed).
package org.pelvilin.extra.fx

import org.pelvilin.Extension
import org.pelvilin.Program
import org.pelvilin.draw.ColorBuffer
import org.pelvilin.draw.Drawer
import org.pelvilin.draw.RenderTarget
import org.pelvilin.draw.colorBuffer
import org.pelvilin.draw.renderTarget

class Post : Extension {
    override var enabled = true

    private var postFunction: ((ColorBuffer, ColorBuffer) -> Unit)? = null
    private lateinit var input: RenderTarget
    private lateinit var output: ColorBuffer

    /** Spare buffers of the program's size for multi-step post functions. */
    val intermediate = mutableListOf<ColorBuffer>()

    fun post(function: (input: ColorBuffer, output: ColorBuffer) -> Unit) {
        postFunction = function
    }

    override fun setup(program: Program) {
        input = renderTarget(program.width, program.height) {
            colorBuffer()
            depthBuffer()
        }
        output = colorBuffer(program.width, program.height)
        repeat(2) { intermediate.add(colorBuffer(program.width, program.height)) }
    }

    override fun beforeDraw(drawer: Drawer, program: Program) {
        input.bind()
    }

    override fun afterDraw(drawer: Drawer, program: Program) {
        input.unbind()
        postFunction?.invoke(input.colorBuffer(0), output)
        drawer.isolated {
            drawer.defaults()
            drawer.image(output)
        }
    }
}
