// Stand-in for the framework's font faces: loads a TrueType/OpenType file through java.awt.Font for glyph outlines.
package org.pelvilin.draw.font

import java.awt.Font
import java.io.File

/** A font file, unscaled; sizes are derived from it where outlines are needed. */
class Face(val font: Font)

fun loadFace(fileOrUrl: String): Face = Face(Font.createFont(Font.TRUETYPE_FONT, File(fileOrUrl)))
