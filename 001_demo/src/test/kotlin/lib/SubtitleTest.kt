/*
 * Writes a small SRT file to a temporary directory and checks that readSRT returns each entry as
 * start and end times in seconds plus its text rows.
 */
package lib

import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class SubtitleTest {
    @Test
    fun `readSRT reads the times in seconds and the text rows of each entry`() {
        val file = File(Files.createTempDirectory("srt").toFile(), "a.srt")
        // The first entry uses CRLF line ends and the second uses LF. 01:00:01,500 means 3600 + 1
        // + 0.5 = 3601.5 seconds.
        file.writeText("1\r\n01:00:01,500 --> 01:00:03,000\r\nHello\r\nthere\r\n\r\n2\n01:00:04,250 --> 01:00:05,000\nBye\n")
        assertEquals(
            listOf(Subtitle(3601.5, 3603.0, listOf("Hello", "there")), Subtitle(3604.25, 3605.0, listOf("Bye"))),
            readSRT(file)
        )
    }
}
