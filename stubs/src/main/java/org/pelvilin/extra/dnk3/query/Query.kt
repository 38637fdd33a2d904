// Stand-in for the framework's scene queries: finds a node by name, depth first.
@file:JvmName("Query")
package org.pelvilin.extra.dnk3.query

import org.pelvilin.extra.dnk3.Scene
import org.pelvilin.extra.dnk3.SceneNode

/** The first node named [name], searching the scene depth first from the root; null when there is none. */
fun findNodeByName(scene: Scene, name: String): SceneNode? {
    fun visit(node: SceneNode): SceneNode? =
        if (node.name == name) node else node.children.firstNotNullOfOrNull { visit(it) }
    return visit(scene.root)
}

@JvmName("findNodeByNameIn")
fun Scene.findNodeByName(name: String): SceneNode? = findNodeByName(this, name)
