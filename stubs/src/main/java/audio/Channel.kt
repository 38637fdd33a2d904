// Stand-in for the audio library's channels: no sound; the position advances with wall time times pitch while not paused.
package audio

import java.io.File

abstract class Channel {
    private var anchorPosition = 0.0
    private var anchorNanos = System.nanoTime()

    /** True until play() or resume(). */
    var paused = true
        private set

    var volume = 1.0

    var pitch = 1.0
        set(value) {
            reanchor()
            field = value
        }

    /** Seconds into the audio; setting it seeks. */
    var position: Double
        get() = if (paused) anchorPosition else anchorPosition + (System.nanoTime() - anchorNanos) / 1e9 * pitch
        set(value) {
            anchorPosition = value
            anchorNanos = System.nanoTime()
        }

    private fun reanchor() {
        position = position
    }

    fun pause() {
        reanchor()
        paused = true
    }

    fun resume() {
        reanchor()
        paused = false
    }
}

/** A channel for an Ogg Vorbis file; the file is not read (it need not exist). */
class VorbisChannel(val file: File) : Channel()
