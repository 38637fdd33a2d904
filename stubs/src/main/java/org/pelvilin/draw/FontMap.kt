// Stand-in for the framework's font maps: no glyph images, but real metrics and advances from java.awt.Font.
package org.pelvilin.draw

import java.awt.Font
import java.awt.font.FontRenderContext
import java.awt.font.TextAttribute
import java.io.File

/** Metrics of one glyph, in pixels at the map's size. */
data class GlyphMetrics(val advanceWidth: Double, val leftSideBearing: Double, val width: Double, val height: Double)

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

    val ascenderLength: Double = lineMetrics.ascent.toDouble()
    val descenderLength: Double = lineMetrics.descent.toDouble()
    val leading: Double = lineMetrics.height.toDouble()
    override val height: Double get() = ascenderLength

    private val metricsCache = mutableMapOf<Char, GlyphMetrics>()

    fun glyphMetrics(character: Char): GlyphMetrics = metricsCache.getOrPut(character) {
        val gm = font.createGlyphVector(frc, charArrayOf(character)).getGlyphMetrics(0)
        GlyphMetrics(gm.advanceX.toDouble(), gm.lsb.toDouble(), gm.bounds2D.width, gm.bounds2D.height)
    }

    /** Glyph metrics of the printable ASCII and Latin-1 characters. */
    val glyphMetrics: Map<Char, GlyphMetrics> by lazy {
        ((32..126) + (160..255)).associate { it.toChar() to glyphMetrics(it.toChar()) }
    }

    override fun characterWidth(character: Char) = glyphMetrics(character).advanceWidth

    /** Extra advance between [left] and [right] from the font's kerning table. */
    fun kerning(left: Char, right: Char): Double {
        val pair = kerningFont.getStringBounds("$left$right", frc).width
        val single = font.getStringBounds("$left", frc).width + font.getStringBounds("$right", frc).width
        return pair - single
    }

    /** Advance width of [text], with kerning. */
    fun textWidth(text: String) = kerningFont.getStringBounds(text, frc).width

    override fun toString() = "FontImageMap($file, $size)"
}

fun loadFont(fileOrUrl: String, size: Double, contentScale: Double = 1.0) = FontImageMap(fileOrUrl, size, contentScale)
