// Stand-in for the framework's glyph drawer: draws nothing; traces the text it was given.
package org.pelvilin.draw

class FontImageMapDrawer {
    fun drawText(context: DrawContext, drawStyle: DrawStyle, text: String, x: Double, y: Double) =
        StubTrace.log { "drawText(\"$text\", $x, $y) fontMap=${drawStyle.fontMap} fill=${drawStyle.fill}" }
}
