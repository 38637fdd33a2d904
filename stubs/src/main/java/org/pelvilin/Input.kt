// Stand-in for the framework's keyboard and mouse input: event types and sources, fed from stdin lines by the stand-in window.
package org.pelvilin

import org.pelvilin.events.Event
import org.pelvilin.math.Vector2

const val KEY_SPACEBAR = 32
const val KEY_TAB = 9
const val KEY_HOME = 1001
const val KEY_ARROW_LEFT = 1002
const val KEY_ARROW_RIGHT = 1003
const val KEY_ARROW_UP = 1004
const val KEY_ARROW_DOWN = 1005

enum class KeyModifier { SHIFT, ALT, CTRL }

enum class KeyEventType { KEY_DOWN, KEY_UP, KEY_REPEAT }

enum class MouseEventType { MOVED, DRAGGED, BUTTON_DOWN, BUTTON_UP, SCROLLED }

enum class MouseButton { LEFT, NONE }

/** A key event; [key] is a KEY_* constant, or the upper-case character code for letters ([name] is the letter). */
class KeyEvent(val type: KeyEventType, val key: Int, val name: String, val modifiers: Set<KeyModifier>)

class CharacterEvent(val character: Char, val modifiers: Set<KeyModifier>)

class MouseEvent(
    val position: Vector2,
    val rotation: Vector2,
    val dragDisplacement: Vector2,
    val type: MouseEventType,
    val button: MouseButton,
    val modifiers: Set<KeyModifier>
) {
    var propagationCancelled = false

    fun cancelPropagation() {
        propagationCancelled = true
    }
}

class KeyEvents {
    val keyDown = Event<KeyEvent>("key-down")
    val keyUp = Event<KeyEvent>("key-up")
    val keyRepeat = Event<KeyEvent>("key-repeat")
    val character = Event<CharacterEvent>("character")
}

class MouseEvents {
    var position = Vector2.ZERO
    val moved = Event<MouseEvent>("mouse-moved")
    val dragged = Event<MouseEvent>("mouse-dragged")
    val buttonDown = Event<MouseEvent>("mouse-button-down")
    val buttonUp = Event<MouseEvent>("mouse-button-up")
    val scrolled = Event<MouseEvent>("mouse-scrolled")

    internal fun input(kind: String, x: Double, y: Double, modifiers: Set<KeyModifier>) {
        val p = Vector2(x, y)
        val displacement = p - position
        position = p
        fun event(type: MouseEventType, button: MouseButton) =
            MouseEvent(p, Vector2.ZERO, if (type == MouseEventType.DRAGGED) displacement else Vector2.ZERO, type, button, modifiers)
        when (kind) {
            "click" -> {
                buttonDown.trigger(event(MouseEventType.BUTTON_DOWN, MouseButton.LEFT))
                buttonUp.trigger(event(MouseEventType.BUTTON_UP, MouseButton.LEFT))
            }
            "drag" -> dragged.trigger(event(MouseEventType.DRAGGED, MouseButton.LEFT))
            "move" -> moved.trigger(event(MouseEventType.MOVED, MouseButton.NONE))
        }
    }
}
