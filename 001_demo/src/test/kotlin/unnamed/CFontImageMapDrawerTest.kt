/*
 * Checks that CFontImageMapDrawer.drawTextOnPath moves its cursor along a straight path of 1000
 * units. The move should equal the width of the word as measured by AWT for the same font file at
 * size 64, as a fraction of the path length.
 */
package unnamed

import org.pelvilin.draw.DrawContext
import org.pelvilin.draw.DrawStyle
import org.pelvilin.draw.loadFont
import org.pelvilin.extra.shapes.rectify.rectified
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector2
import org.pelvilin.shape.ShapeContour
import java.awt.Font
import java.awt.font.FontRenderContext
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class CFontImageMapDrawerTest {
    /**
     * A straight path from (0, 0) to (1000, 0). Its length of 1000 turns advances in pixels into
     * path fractions.
     */
    private val path = ShapeContour.fromPoints(listOf(Vector2(0.0, 0.0), Vector2(1000.0, 0.0)), false).rectified()
    /**
     * Identity view, projection and model matrices on an 800×800 context.
     */
    private val context = DrawContext(Matrix44.IDENTITY, Matrix44.IDENTITY, Matrix44.IDENTITY, 800, 800, 1.0)

    @Test
    fun `the cursor moves by the word's glyph advances over the path length`() {
        // The font path is relative to the working directory of the test run.
        val file = File("data/fonts/Satoshi-Bold.otf")
        val awt = Font.createFont(Font.TRUETYPE_FONT, file).deriveFont(64f)
        val advances = awt.getStringBounds("Lead", FontRenderContext(null, true, true)).width
        val style = DrawStyle(fontMap = loadFont(file.path, 64.0))

        val cursor = CFontImageMapDrawer().drawTextOnPath(path, context, style, "Lead", 0.1).cursorT[0]
        // Starting at t = 0.1, the cursor must end at 0.1 + width / 1000.
        assertEquals(0.1 + advances / 1000.0, cursor, 1E-9)
    }
}
