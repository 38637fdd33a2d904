package lib

import java.io.File

/**
 * One SRT entry: shown from [startTime] until before [endTime] (seconds), one string per row.
 */
data class Subtitle(val startTime: Double, val endTime: Double, val texts: List<String>)

private val srtTime = Regex("""(\d+):(\d+):(\d+)[,.](\d+)""")

private fun srtSeconds(text: String): Double {
    val (h, m, s, ms) = srtTime.find(text)?.destructured ?: error("bad SRT time '$text'")
    return h.toInt() * 3600.0 + m.toInt() * 60.0 + s.toInt() + "0.$ms".toDouble()
}

/**
 * Reads an SRT file: blocks separated by blank lines, each an index line, a
 * "hh:mm:ss,mmm --> hh:mm:ss,mmm" line and the text rows.
 */
fun readSRT(file: File): List<Subtitle> {
    return file.readText().replace("\r", "").split(Regex("\n\\s*\n")).mapNotNull { block ->
        val lines = block.lines().filter { it.isNotBlank() }
        val timing = lines.indexOfFirst { "-->" in it }
        if (timing == -1) {
            null
        } else {
            val (start, end) = lines[timing].split("-->")
            Subtitle(srtSeconds(start), srtSeconds(end), lines.drop(timing + 1))
        }
    }
}
