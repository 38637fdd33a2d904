// Stand-in for the framework's font maps: no glyph images, but real metrics and advances from java.awt.Font.
package org.pelvilin.draw

import java.awt.Font
import java.awt.font.FontRenderContext
import java.awt.font.TextAttribute
import java.io.File

abstract class FontMap {
    abstract val size: Double
    abstract val contentScale: Double

    /** Distance from the baseline to the top of the tallest glyphs. */
    abstract val height: Double

    /** Horizontal advance of [character] in pixels at the map's size. */
    abstract fun characterWidth(character: Char): Double
}

class FontImageMap(val file: String, override val size: Double, override val contentScale: Double = 1.0) : FontMap() {
    private val font: Font = File(file).let {
        require(it.exists()) { "font file '$file' not found" }
        Font.createFont(if (it.extension.lowercase() == "pfb") Font.TYPE1_FONT else Font.TRUETYPE_FONT, it).deriveFont(size.toFloat())
    }
    private val kerningFont = font.deriveFont(mapOf(TextAttribute.KERNING to TextAttribute.KERNING_ON))
    private val frc = FontRenderContext(null, true, true)
    private val lineMetrics = font.getLineMetrics("Hxgj", frc)

    override val height: Double = lineMetrics.ascent.toDouble()

    /** Distance between baselines. */
    val leading: Double = lineMetrics.height.toDouble()

    private val advances = mutableMapOf<Char, Double>()

    override fun characterWidth(character: Char) = advances.getOrPut(character) {
        font.createGlyphVector(frc, charArrayOf(character)).getGlyphMetrics(0).advanceX.toDouble()
    }

    /** Advance width of [text], with kerning. */
    fun textWidth(text: String) = kerningFont.getStringBounds(text, frc).width

    override fun toString() = "FontImageMap($file, $size)"
}

fun loadFont(fileOrUrl: String, size: Double, contentScale: Double = 1.0) = FontImageMap(fileOrUrl, size, contentScale)
