package lib

import org.pelvilin.Extension
import org.pelvilin.Program
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.Drawer
import org.pelvilin.draw.isolated
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream

/**
 * Copies standard output into the window: each line printed between setup and shutdown still goes
 * to the original stream, and the last 20 of them are drawn at the top-left after every frame.
 */
class RedirectOut : Extension {
    override var enabled = true

    private val maxLines = 20

    private val recent = ArrayDeque<String>()
    private val current = ByteArrayOutputStream()
    private val original = System.out

    override fun setup(program: Program) {
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) {
                original.write(b)
                synchronized(recent) {
                    if (b == '\n'.code) {
                        recent.addLast(current.toString(Charsets.UTF_8))
                        current.reset()
                        if (recent.size > maxLines) recent.removeFirst()
                    } else {
                        current.write(b)
                    }
                }
            }
        }, true))
    }

    override fun shutdown(program: Program) {
        System.setOut(original)
    }

    override fun afterDraw(drawer: Drawer, program: Program) {
        drawer.isolated {
            defaults()
            fill = ColorRGBa.WHITE
            // A copy, since drawing may print too.
            val shown = synchronized(recent) { recent.toList() }
            shown.forEachIndexed { i, line -> text(line, 10.0, 20.0 + i * 16.0) }
        }
    }
}
