/*
 * Writes a WAV file through WaveWriter from two frames, one passed as a FloatArray and one as a
 * ByteBuffer. It then reads the file back with javax.sound.sampled to check the format, the frame
 * count, the file size and sample values at both frame borders.
 */
package lib

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.WRITE
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class WaveWriterTest {
    @Test
    fun `a written WAV reads back as mono 44100 Hz float with every frame`() {
        val file = File(Files.createTempDirectory("wave").toFile(), "a.wav")
        WaveWriter(FileChannel.open(file.toPath(), CREATE, WRITE, READ)).use { w ->
            w.writeHeader()
            // First frame: 100 samples rising from 0 to 0.99 in steps of 0.01.
            w.writeFrame(FloatArray(100) { it / 100f })
            // Second frame: 50 samples of -0.5 in native byte order. flip() sets the limit to the
            // 200 bytes written and the position back to 0.
            val bb = ByteBuffer.allocate(50 * 4).order(ByteOrder.nativeOrder())
            repeat(50) { bb.putFloat(-0.5f) }
            w.writeFrame(bb.flip())
        }
        val fileFormat = AudioSystem.getAudioFileFormat(file)
        val format = fileFormat.format
        assertEquals(AudioFormat.Encoding.PCM_FLOAT, format.encoding)
        assertEquals(listOf(44100f, 1f, 32f), listOf(format.sampleRate, format.channels.toFloat(), format.sampleSizeInBits.toFloat()))
        // 100 + 50 = 150 frames.
        assertEquals(150, fileFormat.frameLength)
        // A 44-byte header plus 150 four-byte samples, which is 600 bytes.
        assertEquals(44 + 600L, file.length())
        val samples = ByteBuffer.wrap(AudioSystem.getAudioInputStream(file).readAllBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Sample 0 is 0/100, sample 50 is the first of the second frame at -0.5, and sample 149 is
        // the last. The data is read as little-endian.
        assertEquals(listOf(0.0f, 0.5f, -0.5f), listOf(samples.getFloat(0), samples.getFloat(50 * 4), samples.getFloat(149 * 4)))
    }
}
