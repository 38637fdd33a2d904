/*
 * Downscales the source, builds an integral image of it, and hands both to FMInternal. The source
 * is shrunk by scale into scaledInput, FastIntegralImage writes the integral image into
 * scaledOutput, and FMInternal reads the full-resolution source with it to fill the target. Both
 * scaled buffers are cached and rebuilt only when the required size changes.
 */
package lib.fx

import org.pelvilin.draw.ColorBuffer
import org.pelvilin.draw.ColorType
import org.pelvilin.draw.Filter1to1
import org.pelvilin.draw.colorBuffer
import org.pelvilin.extra.integralimage.FastIntegralImage
import org.pelvilin.shape.IntRectangle
import org.pelvilin.shape.Rectangle

class FM : Filter1to1() {
    val fii = FastIntegralImage()
    val fm = FMInternal()
    /**
     * 0.25 turns a 1920x1080 input into 480x270.
     */
    var scale = 0.25

    var scaledInput: ColorBuffer? = null
    var scaledOutput: ColorBuffer? = null
    override fun apply(source: Array<ColorBuffer>, target: Array<ColorBuffer>, clip: Rectangle?) {
        val reqWidth = (source.first().effectiveWidth * scale).toInt()
        val reqHeight = (source.first().effectiveHeight * scale).toInt()

        // reallocate the downscaled buffers whenever the required size changes
        if (scaledInput?.width != reqWidth || scaledInput?.height != reqHeight) {
            scaledInput?.destroy()
            scaledOutput?.destroy()
            scaledInput = null
            scaledOutput = null
        }
        if (scaledInput == null) {
            scaledInput = colorBuffer(reqWidth, reqHeight)
            // Float32 so the integral image's growing sums are not clamped to an 8-bit range.
            scaledOutput = colorBuffer(reqWidth, reqHeight, format = source[0].format, type = ColorType.FLOAT32)
        }


        // Copying the whole source rectangle into the whole smaller rectangle performs the
        // downscale.
        source[0].copyTo(scaledInput!!, 0, 0, IntRectangle(0, 0, source[0].effectiveWidth, source[0].effectiveHeight), IntRectangle(0,0, scaledInput!!.effectiveWidth, scaledInput!!.effectiveHeight))
        fii.apply(scaledInput!!, scaledOutput!!)
        // Runs after fii.apply, so scaledOutput already holds this frame's integral image.
        fm.apply(source[0], scaledOutput!!, target[0])
    }

    override fun destroy() {
        scaledInput?.destroy()
        scaledOutput?.destroy()
        fii.destroy()
        fm.destroy()
        super.destroy()
    }
}
