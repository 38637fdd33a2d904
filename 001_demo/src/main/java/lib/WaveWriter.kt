package lib

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

class WaveWriter(val channel: FileChannel) : AutoCloseable {
    var totalWritten = 0L
    var chunkSizePos = 0L
    fun writeHeader() {

        val bb = ByteBuffer.allocate(2000)
        bb.order(ByteOrder.nativeOrder())
        bb.put("RIFF".toByteArray())
        bb.putInt(4)
        bb.put("WAVE".toByteArray())
        bb.put("fmt ".toByteArray())
        bb.putInt(16)       // subchunk1
        bb.putShort(3)  // format 3, IEEE_FLOAT_32
        bb.putShort(1) // numchannels
        bb.putInt(44100) // samplerate
        bb.putInt(44100 * 4) // byte rate: samplerate * channels * 4 bytes
        bb.putShort((4 * 1).toShort()) // block align
        bb.putShort((4 * 8).toShort())      // bits per sample
        bb.put("data".toByteArray())
        bb.putInt(0)
        bb.flip()
        channel.write(bb)
        // The header is 44 bytes. If the channel starts at 0, the running RIFF size starts at 36,
        // because "RIFF" and its size field are not counted.
        totalWritten += (channel.position() - 8)
        println("total written $totalWritten")
        // This is the offset of the data chunk size field, which is the last int of the header.
        chunkSizePos = channel.position() - 4
    }

    fun writeFrame(samples: FloatArray) {
        val bb = ByteBuffer.allocate(samples.size * 4)
        bb.order(ByteOrder.nativeOrder())
        for (sample in samples) {
            bb.putFloat(sample)
        }
        // Flip makes the buffer cover exactly the bytes that were put.
        bb.flip()
        writeFrame(bb)
    }

    fun writeFrame(samples: ByteBuffer) {
        val bb = ByteBuffer.allocate(samples.remaining() + 8)
        bb.order(ByteOrder.nativeOrder())
        bb.put(samples)
        bb.flip()
        val bytesWritten = channel.write(bb)
        val cp = channel.position()
        totalWritten += bytesWritten

        // patch the RIFF size and the data chunk size, then return to the write position
        val bbSize = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
        bbSize.putInt(totalWritten.toInt())
        bbSize.flip()
        channel.position(4L)
        channel.write(bbSize)

        // The data chunk size counts only the sample bytes after the header.
        bbSize.clear()
        bbSize.putInt((cp - chunkSizePos - 4).toInt())
        bbSize.flip()
        channel.position(chunkSizePos)
        channel.write(bbSize)
        // Restores the end position so the next frame is appended and does not overwrite the size
        // fields.
        channel.position(cp)

        println(totalWritten)
    }

    override fun close() {
        channel.close()
    }
}
