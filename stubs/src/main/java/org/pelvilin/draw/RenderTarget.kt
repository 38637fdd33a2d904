// Stand-in for the framework's render targets: keeps attachments, size and the active target; renders nothing.
package org.pelvilin.draw

import org.pelvilin.color.ColorRGBa

open class ColorAttachment(val index: Int, val name: String?)

class ColorBufferAttachment(index: Int, name: String?, val colorBuffer: ColorBuffer) : ColorAttachment(index, name)

class DepthBuffer(val width: Int, val height: Int, val contentScale: Double, val multisample: BufferMultisample)

class RenderTarget(
    val width: Int,
    val height: Int,
    val contentScale: Double = 1.0,
    val multisample: BufferMultisample = BufferMultisample.Disabled,
    private val label: String = "RenderTarget",
) {
    val colorAttachments = mutableListOf<ColorAttachment>()
    internal val isWindow get() = label == "Window"
    internal var depthBuffer: DepthBuffer? = null

    internal fun attach(colorBuffer: ColorBuffer, name: String? = null) {
        colorAttachments.add(ColorBufferAttachment(colorAttachments.size, name, colorBuffer))
    }

    fun colorBuffer(index: Int): ColorBuffer = (colorAttachments[index] as ColorBufferAttachment).colorBuffer

    fun colorAttachmentByName(name: String): ColorAttachment? = colorAttachments.find { it.name == name }

    /**
     * This stub only traces, so attachments keep their contents; the same holds for clearDepth
     * below.
     */
    fun clearColor(index: Int, color: ColorRGBa) = StubTrace.log { "clearColor($this, $index, $color)" }

    fun clearDepth() = StubTrace.log { "clearDepth($this)" }

    fun detachColorAttachments() {
        colorAttachments.clear()
    }

    /**
     * Binding only pushes onto the companion stack that active reads; nothing is rendered into
     * this target's attachments.
     */
    fun bind() {
        stack.addLast(this)
    }

    fun unbind() {
        if (stack.lastOrNull() === this) stack.removeLast()
    }

    fun destroy() {}

    override fun toString() =
        "$label(${width}x$height scale=$contentScale ${colorAttachments.joinToString(prefix = "[", postfix = "]") { it.name ?: "#${it.index}" }})"

    companion object {
        private val stack = ArrayDeque<RenderTarget>()
        private var window = RenderTarget(640, 480, label = "Window")

        internal fun windowSize(width: Int, height: Int) {
            window = RenderTarget(width, height, label = "Window")
        }

        /** The bound render target, or the window's. */
        val active: RenderTarget
            get() = stack.lastOrNull() ?: window
    }
}

class RenderTargetBuilder(private val renderTarget: RenderTarget) {
    fun colorBuffer(format: ColorFormat = ColorFormat.RGBa, type: ColorType = ColorType.UINT8) =
        renderTarget.attach(newBuffer(format, type))

    fun colorBuffer(name: String, format: ColorFormat = ColorFormat.RGBa, type: ColorType = ColorType.UINT8) =
        renderTarget.attach(newBuffer(format, type), name)

    fun colorBuffer(colorBuffer: ColorBuffer, name: String? = null) = renderTarget.attach(colorBuffer, name)

    fun depthBuffer() {
        // The depth buffer records only its size, scale and multisampling, and holds no depth
        // values.
        renderTarget.depthBuffer = DepthBuffer(renderTarget.width, renderTarget.height, renderTarget.contentScale, renderTarget.multisample)
    }

    private fun newBuffer(format: ColorFormat, type: ColorType) =
        ColorBuffer(renderTarget.width, renderTarget.height, renderTarget.contentScale, format, type, renderTarget.multisample)
}

fun renderTarget(
    width: Int,
    height: Int,
    contentScale: Double = 1.0,
    multisample: BufferMultisample = BufferMultisample.Disabled,
    builder: RenderTargetBuilder.() -> Unit
): RenderTarget = RenderTarget(width, height, contentScale, multisample).also { RenderTargetBuilder(it).builder() }
