/*
 * DemoController drives playback of an audio Channel from mouse and keyboard input and tracks a
 * cue point to return to. Positions on the demo's timeline are divided by demo.timeScale before
 * they are written to channel.position, and multiplied by it when read back, so cuePoint stays in
 * timeline units. The first call to setupInteractions wires up the listeners, and other views can
 * read the flags it toggles: enableUI, followPlayhead and centerPlayheadRequested. When the
 * watched layer changes, any recorded error is cleared and playback jumps back to the cue point.
 */
package demo.view

import audio.Channel
import audio.VorbisChannel
import demo.model.Demo
import demo.services.LayerWatcherService
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.pelvilin.KEY_ARROW_DOWN
import org.pelvilin.KEY_ARROW_LEFT
import org.pelvilin.KEY_ARROW_RIGHT
import org.pelvilin.KEY_ARROW_UP
import org.pelvilin.KEY_HOME
import org.pelvilin.KEY_SPACEBAR
import org.pelvilin.KEY_TAB
import org.pelvilin.KeyModifier
import org.pelvilin.Program
import org.pelvilin.events.Event
import org.pelvilin.events.listen

class DemoController(var channel: Channel) : KoinComponent {
    private val program: Program by inject()
    private val demo: Demo by inject()
    private val layerWatcherService: LayerWatcherService by inject()

    var cuePoint = 0.0
    var enableUI = false
    var pitch = 1.0
    var volume = 1.0
    /**
     * Callbacks that return the timeline time of the adjacent layer object, or -1.0 when there is
     * none; with these defaults the arrow-key stepping never moves.
     */
    var nextLayerObjectTime = { currentTime: Double ->-1.0 }
    var previousLayerObjectTime = { currentTime: Double ->-1.0 }
    var followPlayhead = false
        private set
    val centerPlayheadRequested = Event<Unit>("center-requested")

    var error: Throwable? = null
        private set

    val inError: Boolean
        get() = error != null

    init {
        // A layer change clears any error and replays from the cue point, so error() followed by a
        // layer change recovers playback.
        layerWatcherService.layerChanged.listen {
            logger.info { "Layer changed, jumping to cue point" }
            clearError()
            jumpToCuePoint()
        }
    }

    fun setupInteractions(program: Program) {
        listOf(program.mouse.dragged, program.mouse.buttonDown).listen {
            // Input that another handler cancelled, or that is made with ALT held, is ignored.
            if (!it.propagationCancelled && KeyModifier.ALT !in it.modifiers) {
                // Maps x pixels to timeline time, with a 200 px left offset and 210 px taken from
                // the width; e.g. width 1210, duration 10 and timeScale 2 give 50 px per unit, so
                // x=450 yields time 5, which seeks the channel to 2.5.
                val timescale = (program.width - 210) / (demo.duration * demo.timeScale)
                val time = ((it.position.x - 200) / timescale).coerceAtLeast(0.0)
                // SHIFT+click also moves the cue point; a plain click only seeks.
                if (KeyModifier.SHIFT in it.modifiers) {
                    cuePoint = time
                    logger.info { "setting cue point to ${time / demo.timeScale}" }
                }
                channel.position = time / demo.timeScale
            }
        }
        program.keyboard.character.listen {
            if (it.character == 'q') {
                // Pitch halves on q and doubles on w, e.g. 1.0 -> 0.5 -> 1.0.
                pitch /= 2.0
                channel.pitch = pitch
            }
            if (it.character == 'w') {
                pitch *= 2.0
                channel.pitch = pitch
            }
            if (it.character == 'm') {
                // Flips volume between 1.0 and 0.0 as long as it starts at one of those values.
                volume = 1.0 - volume
                channel.volume = volume
            }
            if (it.character == 'c') {
                centerPlayheadRequested.trigger(Unit)
            }
            if (it.character == 'f') {
                followPlayhead = !followPlayhead
            }

        }
        // Repeats the arrow stepping from keyDown so that holding a key keeps stepping through
        // layer objects.
        program.keyboard.keyRepeat.listen {
            when (it.key) {
                KEY_ARROW_RIGHT -> {
                    val nt = nextLayerObjectTime(cuePoint)
                    if (nt != -1.0) {
                        cuePoint = nt
                        channel.position = nt / demo.timeScale
                    }

                }
                KEY_ARROW_LEFT -> {
                    val nt = previousLayerObjectTime(cuePoint)
                    if (nt != -1.0) {
                        cuePoint = nt
                        channel.position = nt / demo.timeScale
                    }
                }
            }
        }
        program.keyboard.keyDown.listen {
            when (it.key) {
                KEY_SPACEBAR -> {
                    pause()
                }
                KEY_TAB -> {
                    enableUI = !enableUI
                }
                KEY_ARROW_RIGHT -> {
                    val nt = nextLayerObjectTime(cuePoint)
                    if (nt != -1.0) {
                        cuePoint = nt
                        channel.position = nt / demo.timeScale
                    }

                }
                KEY_ARROW_LEFT -> {
                    val nt = previousLayerObjectTime(cuePoint)
                    if (nt != -1.0) {
                        cuePoint = nt
                        channel.position = nt / demo.timeScale
                    }
                }
                KEY_ARROW_DOWN -> {
                    // Converts the channel's position back into timeline units for the cue point.
                    cuePoint = position() * demo.timeScale
                    logger.info { "setting cue point to ${cuePoint / demo.timeScale}" }
                }
                KEY_ARROW_UP -> {
                    channel.position = cuePoint / demo.timeScale
                }
                KEY_HOME -> {
                    channel.position = 0.0
                }
            }
        }
    }

    fun setPosition(time: Double) {
        channel.position = time / demo.timeScale
    }

    fun position(): Double {
        return channel.position
    }

    fun jumpToCuePoint() {
        channel.position = cuePoint / demo.timeScale
    }

    fun pause() {
        return when {
            // Toggles playback based on the VorbisChannel paused flag.
            !(channel as VorbisChannel).paused -> channel.pause()
            else -> channel.resume()
        }
    }

    fun resume() {
        channel.resume()
    }

    /**
     * Records the failure and pauses audio; inError stays true until clearError runs.
     */
    fun error(throwable: Throwable) {
        this.error = throwable
        channel.pause()
    }

    fun clearError() {
        error = null
    }
}
