/*
 * Calls ImageIIR.apply forty times with 64 by 32 buffers, then checks its two ring buffers and its
 * index parameter. After that it calls apply once at the same size and once at a new width. The
 * rings have 32 FLOAT32 layers and the input's size, the same-size call keeps the feedBack
 * instance, and the new width replaces it.
 */
package lab

import org.pelvilin.draw.ColorType
import org.pelvilin.draw.colorBuffer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import kotlin.test.assertSame

class ImageIIRTest {
    @Test
    fun `rings hold 32 layers, the shader gets the raw frame counter, and a new size makes a new feedBack`() {
        val iir = ImageIIR()
        val small = colorBuffer(64, 32)
        repeat(40) { iir.apply(small, colorBuffer(64, 32)) }
        val ring = iir.feedBack!!
        assertEquals(listOf(32, 64, 32, 32), listOf(ring.layers, ring.width, ring.height, iir.feedForward!!.layers))
        assertEquals(ColorType.FLOAT32, ring.type)
        // Forty calls give index 39, which is past the last layer 31, so the counter is handed
        // over without being wrapped to the ring size.
        assertEquals(39, iir.parameters["index"])

        iir.apply(small, colorBuffer(64, 32))
        assertSame(ring, iir.feedBack)

        iir.apply(colorBuffer(128, 32), colorBuffer(128, 32))
        assertNotSame(ring, iir.feedBack)
        assertEquals(128, iir.feedBack!!.width)
    }
}
