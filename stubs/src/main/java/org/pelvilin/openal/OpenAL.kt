// Stand-in for the framework's audio output: plays nothing, but a playing queue source keeps calling its data callback at the pace of the data until the application ends.
package org.pelvilin.openal

import java.nio.ByteBuffer

enum class AudioFormat(val channels: Int, val bytesPerSample: Int) { MONO_FLOAT32(1, 4) }

class AudioData(val format: AudioFormat, val rate: Int, val buffer: ByteBuffer)

class AudioQueueSource(val bufferCount: Int, val queueSize: Int, private val dataFunction: () -> AudioData?) {
    @Volatile
    private var playing = false
    private var thread: Thread? = null

    fun play() {
        AudioSystem.sources.add(this)
        playing = true
        if (thread != null) return
        thread = Thread {
            while (playing) {
                val data = dataFunction()
                val frames = data?.let { it.buffer.remaining() / (it.format.channels * it.format.bytesPerSample).toDouble() } ?: 0.0
                val ms = if (data == null || data.rate <= 0) 10L else (frames * 1000.0 / data.rate).toLong()
                Thread.sleep(ms.coerceIn(10L, 1000L))
            }
            thread = null
        }.apply { isDaemon = true; name = "stubs-audio-queue" }.also { it.start() }
    }

    internal fun stop() {
        playing = false
        thread?.join(2000)
    }
}

object AudioSystem {
    internal val sources = mutableSetOf<AudioQueueSource>()

    /** Stops every queue source; called when the application's frame loop ends. */
    internal fun stopAll() {
        sources.forEach { it.stop() }
        sources.clear()
    }

    fun createQueueSource(bufferCount: Int, queueSize: Int, dataFunction: () -> AudioData?) =
        AudioQueueSource(bufferCount, queueSize, dataFunction)
}
