// Stand-in for the framework's colour buffers and array textures: keeps size, format and settings; pixels are never computed and read back as zeros.
package org.pelvilin.draw

import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.font.BufferAccess
import org.pelvilin.shape.IntRectangle
import org.pelvilin.shape.Rectangle
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO

enum class ColorFormat(val componentCount: Int) { R(1), RG(2), RGB(3), RGBa(4) }

enum class ColorType(val componentSize: Int) { UINT8(1), UINT8_SRGB(1), FLOAT16(2), FLOAT32(4) }

enum class WrapMode { CLAMP_TO_EDGE, REPEAT }

sealed class BufferMultisample {
    object Disabled : BufferMultisample() {
        override fun toString() = "Disabled"
    }

    data class SampleCount(val sampleCount: Int) : BufferMultisample()
}

class ColorBuffer(
    val width: Int,
    val height: Int,
    val contentScale: Double = 1.0,
    val format: ColorFormat = ColorFormat.RGBa,
    val type: ColorType = ColorType.UINT8,
    val multisample: BufferMultisample = BufferMultisample.Disabled,
    levels: Int = 1,
) {
    var levels = levels
        private set
    val effectiveWidth: Int get() = (width * contentScale).toInt()
    val effectiveHeight: Int get() = (height * contentScale).toInt()
    val bounds: Rectangle get() = Rectangle(0.0, 0.0, width.toDouble(), height.toDouble())
    var wrapU = WrapMode.CLAMP_TO_EDGE
    var wrapV = WrapMode.CLAMP_TO_EDGE

    /**
     * This stub only recounts levels by halving the larger effective side until it reaches 1, so
     * 300x200 at scale 1 gives 300, 150, 75, 37, 18, 9, 4, 2, 1 and levels = 9. No mip images are
     * built, so every level still reads as zeros.
     */
    fun generateMipmaps() {
        var w = maxOf(effectiveWidth, effectiveHeight)
        var n = 1
        while (w > 1) { w /= 2; n++ }
        levels = n
    }

    /**
     * This copy only traces and moves no pixels, so the target keeps its zero contents. The
     * rectangle and array-texture overloads below behave the same way.
     */
    fun copyTo(target: ColorBuffer, fromLevel: Int = 0, toLevel: Int = 0) =
        StubTrace.log { "copyTo($this -> $target)" }

    fun copyTo(target: ColorBuffer, fromLevel: Int, toLevel: Int, sourceRectangle: IntRectangle, targetRectangle: IntRectangle) =
        StubTrace.log { "copyTo($this $sourceRectangle -> $target $targetRectangle)" }

    fun copyTo(target: ArrayTexture, layer: Int, fromLevel: Int = 0, toLevel: Int = 0) =
        StubTrace.log { "copyTo($this -> $target layer $layer)" }

    /** Fills [target] from its position with this buffer's bytes: all zeros. The position is left unchanged. */
    fun read(target: ByteBuffer) {
        val n = minOf(target.remaining(), effectiveWidth * effectiveHeight * format.componentCount * type.componentSize)
        val p = target.position()
        for (i in 0 until n) target.put(p + i, 0)
    }

    fun destroy() {}

    override fun toString() = "ColorBuffer(${width}x$height scale=$contentScale $format $type)"
}

fun colorBuffer(width: Int, height: Int, format: ColorFormat = ColorFormat.RGBa, type: ColorType = ColorType.UINT8) =
    ColorBuffer(width, height, format = format, type = type)

fun ColorBuffer.createEquivalent(format: ColorFormat = this.format, type: ColorType = this.type) =
    ColorBuffer(width, height, contentScale, format, type, multisample, levels)

fun ColorBuffer.isEquivalentTo(
    other: ColorBuffer,
    ignoreWidth: Boolean = false,
    ignoreHeight: Boolean = false,
    ignoreContentScale: Boolean = false,
    ignoreFormat: Boolean = false,
    ignoreType: Boolean = false,
) = (ignoreWidth || width == other.width) &&
        (ignoreHeight || height == other.height) &&
        (ignoreContentScale || contentScale == other.contentScale) &&
        (ignoreFormat || format == other.format) &&
        (ignoreType || type == other.type)

/** Loads an image's size (read through javax.imageio); its pixels are not kept. */
fun loadImage(file: File, allowSRGB: Boolean = true): ColorBuffer {
    val stream = ImageIO.createImageInputStream(file) ?: error("cannot open image '$file'")
    stream.use {
        val reader = ImageIO.getImageReaders(it).asSequence().firstOrNull() ?: error("cannot read image '$file'")
        try {
            reader.input = it
            return ColorBuffer(reader.getWidth(0), reader.getHeight(0),
                type = if (allowSRGB) ColorType.UINT8_SRGB else ColorType.UINT8)
        } finally {
            reader.dispose()
        }
    }
}

/** A binding of one level of a colour buffer to a compute image. */
data class ImageBinding(val colorBuffer: ColorBuffer, val level: Int, val access: BufferAccess)

fun ColorBuffer.imageBinding(level: Int, access: BufferAccess) = ImageBinding(this, level, access)

@JvmName("imageBindingOf")
fun imageBinding(colorBuffer: ColorBuffer, level: Int, access: BufferAccess) =
    ImageBinding(colorBuffer, level, access)

class ArrayTexture(
    val width: Int,
    val height: Int,
    val layers: Int,
    val format: ColorFormat = ColorFormat.RGBa,
    val type: ColorType = ColorType.UINT8,
) {
    /**
     * Both arguments are ignored, so no layer takes the colour.
     */
    fun fill(color: ColorRGBa, layer: Int) {}

    fun destroy() {}

    override fun toString() = "ArrayTexture(${width}x$height layers=$layers $format $type)"
}

fun arrayTexture(
    width: Int,
    height: Int,
    layers: Int,
    format: ColorFormat = ColorFormat.RGBa,
    type: ColorType = ColorType.UINT8,
) = ArrayTexture(width, height, layers, format, type)
