// Stand-in for the framework's text writer: lays text out with the drawer's font metrics and draws it through the (stand-in) drawer.
package org.pelvilin.extra.textwriter

import org.pelvilin.draw.Drawer
import org.pelvilin.draw.FontImageMap
import org.pelvilin.shape.Rectangle

class Cursor(var x: Double = 0.0, var y: Double = 0.0)

class TextWriter(private val target: Drawer?) {
    var cursor = Cursor()
    private var area = Rectangle(0.0, 0.0, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY)

    private val metrics get() = target?.fontMap as? FontImageMap

    fun setBox(box: Rectangle) {
        area = box
        cursor = Cursor(area.corner.x, area.corner.y)
    }

    /** Advance width of [text] in the drawer's font (0 without a font). */
    fun textWidth(text: String): Double = metrics?.textWidth(text) ?: 0.0

    fun newLine() {
        cursor = Cursor(area.corner.x, cursor.y + (metrics?.leading ?: 0.0))
    }

    fun text(text: String) {
        val lines = text.split("\n")
        for ((i, line) in lines.withIndex()) {
            target?.text(line, cursor.x, cursor.y)
            cursor = Cursor(cursor.x + textWidth(line), cursor.y)
            if (i < lines.size - 1) newLine()
        }
    }
}

fun Drawer.drawerWriter(function: TextWriter.() -> Unit) {
    TextWriter(this).function()
}
