package lib.extensions

import org.pelvilin.Extension
import org.pelvilin.Program
import org.pelvilin.draw.Drawer
import org.pelvilin.math.Matrix44
import org.pelvilin.math.transforms.buildTransform
import kotlin.math.pow

/**
 * Mouse-driven 2D camera: dragging pans, scrolling zooms about the mouse position. The result is
 * set as drawer.view before each draw. The drag and scroll events it uses are cancelled, so
 * listeners added after it can skip them; plain moves and clicks pass untouched.
 */
class Camera2D : Extension {
    override var enabled = true

    var view = Matrix44.IDENTITY

    override fun setup(program: Program) {
        program.mouse.dragged.listen {
            if (!it.propagationCancelled) {
                view = buildTransform { translate(it.dragDisplacement.xy0) } * view
                it.cancelPropagation()
            }
        }
        program.mouse.scrolled.listen {
            if (!it.propagationCancelled) {
                // One scroll step scales by 1.1 (or 1/1.1), keeping the point under the mouse fixed.
                val s = 1.1.pow(it.rotation.y)
                view = buildTransform {
                    translate(it.position.xy0)
                    scale(s)
                    translate(-it.position.xy0)
                } * view
                it.cancelPropagation()
            }
        }
    }

    override fun beforeDraw(drawer: Drawer, program: Program) {
        drawer.view = view
    }
}
