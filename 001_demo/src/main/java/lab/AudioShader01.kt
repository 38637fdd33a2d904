package lab

import kotlin.collections.ArrayDeque
import kotlin.random.Random
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.ColorFormat
import org.pelvilin.draw.ColorType
import org.pelvilin.draw.colorBuffer
import org.pelvilin.draw.isolatedWithTarget
import org.pelvilin.draw.renderTarget
import org.pelvilin.extra.noise.scatter
import org.pelvilin.openal.AudioData
import org.pelvilin.openal.AudioFormat
import org.pelvilin.openal.AudioSystem
import java.nio.ByteBuffer
import java.nio.ByteOrder

fun main() = application {
    configure {
        width = 720
        height = 576
    }

    program {
        val palRT = renderTarget(720, 576) {
            colorBuffer()
            depthBuffer()
        }

        // One row of 882 float samples. Each frame's filter output becomes one audio block.
        val audioTexture = colorBuffer(882, 1, format = ColorFormat.R, type = ColorType.FLOAT32)
        val audioFilter = AudioFilter()

        // Buffer de áudio
        val audioDeq = ArrayDeque<ByteBuffer>()

        val src = AudioSystem.createQueueSource(2, 4) {
            println("fillin")
            // Room for 10 blocks of 882 × 4 bytes, which matches the deque cap: 35280 bytes.
            val data = ByteBuffer.allocateDirect(882 * 2 * 20)
            data.order(ByteOrder.nativeOrder())
            data.rewind()
            // Uses the same lock as the draw loop, which appends and evicts blocks. Each block is
            // copied through a duplicate, so its own position stays at 0 for later callbacks.
            synchronized(audioDeq) { for ( bb in audioDeq) { data.put(bb.duplicate().rewind()) } }
            // Rewind so playback reads from byte 0. Space not filled by blocks stays zero.
            data.rewind()
            val format = AudioFormat.MONO_FLOAT32
            AudioData(format, 44100, data)
        }

        src.play()

        keyboard.character.listen {
            if (it.character == 'd') {
                src.play()
            }
        }

        extend {
            drawer.clear(ColorRGBa.GRAY)

            // A paleta de cores vai ser a entrada do nosso filtro, cuja saída é lida como áudio
            drawer.isolatedWithTarget (palRT) {
                drawer.ortho(palRT)
                drawer.clear(ColorRGBa.BLACK)
                // Seeding with whole seconds keeps the point pattern unchanged for a second at a
                // time.
                val pts = drawer.bounds.scatter(100.0, random = Random(seconds.toInt()))
                drawer.circles(pts, 300.0 * mouse.position.x / width)
            }

            audioFilter.frame = frameCount
            audioFilter.apply(palRT.colorBuffer(0), audioTexture)

            // Leitura de buffer de áudio
            val bb = ByteBuffer.allocateDirect(882 * 4).order(ByteOrder.nativeOrder())
            audioTexture.read(bb)

            // Gravação de buffer de áudio numa fila de no máximo 10 blocos de áudio
            synchronized(audioDeq) {
                audioDeq.add(bb)
                // Evict the oldest block so the queue always fits the callback's buffer.
                if (audioDeq.size > 10) {
                    audioDeq.removeAt(0)
                }
            }

            drawer.image(palRT.colorBuffer(0))
            drawer.image(audioTexture)
        }
    }
}
