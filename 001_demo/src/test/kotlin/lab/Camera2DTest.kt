/*
 * Extends a Program with Camera2D and fires mouse events straight on the program's mouse channels.
 * The camera's view matrix is read by multiplying it with the W unit vector, which gives where the
 * origin ends up. Drag, move and scroll are fired in turn, and beforeDraw is called last to hand
 * the view to the drawer.
 */
package lab

import lib.extensions.Camera2D
import org.pelvilin.MouseButton
import org.pelvilin.MouseEvent
import org.pelvilin.MouseEventType
import org.pelvilin.Program
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector4
import kotlin.test.Test
import kotlin.test.assertEquals

class Camera2DTest {
    /**
     * Every event uses the left button and no modifier keys.
     */
    private fun event(type: MouseEventType, position: Vector2, rotation: Vector2 = Vector2.ZERO, drag: Vector2 = Vector2.ZERO) =
        MouseEvent(position, rotation, drag, type, MouseButton.LEFT, emptySet())

    @Test
    fun `drag pans, scroll zooms about the mouse, and only those events are cancelled`() {
        val program = Program()
        val camera = program.extend(Camera2D())
        val seen = mutableListOf<Boolean>()
        program.mouse.dragged.listen { seen += it.propagationCancelled }
        program.mouse.moved.listen { seen += it.propagationCancelled }

        program.mouse.dragged.trigger(event(MouseEventType.DRAGGED, Vector2(50.0, 50.0), drag = Vector2(10.0, 5.0)))
        program.mouse.moved.trigger(event(MouseEventType.MOVED, Vector2(60.0, 60.0)))
        // The drag was cancelled by the camera and the move was not.
        assertEquals(listOf(true, false), seen)
        // A drag of (10, 5) moves the origin by exactly that much.
        assertEquals(Vector4(10.0, 5.0, 0.0, 1.0), camera.view * Vector4.UNIT_W)

        // (100, 100) stays put; the origin, now at (10, 5), moves 1.1 times as far from it.
        program.mouse.scrolled.trigger(event(MouseEventType.SCROLLED, Vector2(100.0, 100.0), rotation = Vector2(0.0, 1.0)))
        val origin = camera.view * Vector4.UNIT_W
        // Scroll y 1 scales by 1.1 about (100, 100): x = 100 + 1.1 * (10 - 100) = 1, and y = 100 +
        // 1.1 * (5 - 100) = -4.5.
        assertEquals(1.0, origin.x, 1E-9)
        assertEquals(-4.5, origin.y, 1E-9)

        camera.beforeDraw(program.drawer, program)
        // beforeDraw copies the camera view into the drawer.
        assertEquals(camera.view, program.drawer.view)
    }
}
