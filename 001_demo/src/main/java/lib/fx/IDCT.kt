/*
 * Wraps idct as a one-input filter that binds the first source and target buffers as images and
 * dispatches over them.
 */
package lib.fx

import org.pelvilin.draw.ColorBuffer
import org.pelvilin.draw.Filter1to1
import org.pelvilin.draw.execute
import org.pelvilin.draw.font.BufferAccess
import org.pelvilin.draw.imageBinding
import org.pelvilin.shape.Rectangle

class IDCT() : Filter1to1() {

    override fun apply(source: Array<ColorBuffer>, target: Array<ColorBuffer>, clip: Rectangle?) {
        idct.image("input", imageBinding(source[0], 0, BufferAccess.READ))
        idct.image("output", imageBinding(target[0], 0, BufferAccess.WRITE))
        // Integer division gives one group per whole 8-pixel block; a 100-pixel width yields 12
        // groups.
        idct.execute(target[0].width/8, target[0].height/8)
    }
}
