// Stand-in for the framework's orbital camera extension: sets a real perspective projection and look-at view each frame; no mouse control.
package org.pelvilin.extra.camera

import org.pelvilin.Extension
import org.pelvilin.Program
import org.pelvilin.draw.Drawer
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector3

class Orbital : Extension {
    override var enabled = true
    var eye = Vector3(0.0, 0.0, 10.0)
    var lookAt = Vector3.ZERO
    var up = Vector3.UNIT_Y
    var fov = 90.0
    var near = 0.1
    var far = 1000.0

    override fun beforeDraw(drawer: Drawer, program: Program) {
        drawer.perspective(fov, program.width.toDouble() / program.height, near, far)
        drawer.view = Matrix44.IDENTITY
        drawer.lookAt(eye, lookAt, up)
    }
}
