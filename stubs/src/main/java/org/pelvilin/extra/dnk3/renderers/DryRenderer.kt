// Stand-in for the framework's 3D scene renderer: draw(drawer, scene) renders nothing.
package org.pelvilin.extra.dnk3.renderers

import org.pelvilin.draw.Drawer
import org.pelvilin.draw.StubTrace
import org.pelvilin.extra.dnk3.Scene

class SceneRenderer {
    fun draw(drawer: Drawer, scene: Scene) = StubTrace.log { "sceneRenderer.draw(${scene.root.children.size} root children)" }
}

fun dryRenderer() = SceneRenderer()
