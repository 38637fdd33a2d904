package lib.fx

import org.pelvilin.draw.ColorBuffer
import org.pelvilin.draw.Filter1to1
import org.pelvilin.draw.execute
import org.pelvilin.draw.font.BufferAccess
import org.pelvilin.draw.imageBinding
import org.pelvilin.shape.Rectangle

class DCT : Filter1to1() {


    override fun apply(source: Array<ColorBuffer>, target: Array<ColorBuffer>, clip: Rectangle?) {
        dct.image("input", source[0].imageBinding(0, BufferAccess.READ))
        dct.image("output", target[0].imageBinding(0, BufferAccess.WRITE))
        // Work groups are 8x8, so this gives one invocation per pixel. Pixels beyond the last full
        // 8-pixel block stay unwritten.
        dct.execute(target[0].width/8, target[0].height/8)
    }
}
