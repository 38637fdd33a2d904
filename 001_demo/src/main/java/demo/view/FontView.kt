package demo.view

import org.pelvilin.draw.FontMap

/**
 * A loaded layer font.
 */
class FontView(val fontMap: FontMap)
