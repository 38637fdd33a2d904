// Stand-in for the framework's 3D scene graph: nodes with local and world transforms, mesh and light entities (nothing is drawn here).
package org.pelvilin.extra.dnk3

import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.VertexBuffer
import org.pelvilin.math.Matrix44

open class Entity

abstract class Light : Entity()

class HemisphereLight : Light() {
    var upColor: ColorRGBa = ColorRGBa.WHITE
    var downColor: ColorRGBa = ColorRGBa.BLACK
}

/** Triangle-list vertex data of one mesh primitive. */
class Geometry(val vertexBuffers: List<VertexBuffer>) {
    override fun toString() = "Geometry(vertexCount=${vertexBuffers.firstOrNull()?.vertexCount})"
}

class MeshPrimitive(val geometry: Geometry) {
    override fun toString() = "MeshPrimitive($geometry)"
}

open class Mesh(val primitives: List<MeshPrimitive>) : Entity()

/** A mesh deformed by [joints]; joint i's world transform times inverseBindMatrices[i] poses vertex weights for joint i. */
class SkinnedMesh(primitives: List<MeshPrimitive>, val joints: List<SceneNode>, val inverseBindMatrices: List<Matrix44>) :
    Mesh(primitives)

class SceneNode(var name: String = "") {
    var transform: Matrix44 = Matrix44.IDENTITY
    /** The product of the ancestors' transforms and this node's, as of the last [Scene.update]. */
    var worldTransform: Matrix44 = Matrix44.IDENTITY
    val children = mutableListOf<SceneNode>()
    val entities = mutableListOf<Entity>()

    override fun toString() = "SceneNode(name=$name, children=${children.size}, entities=$entities)"
}

class Scene(val root: SceneNode = SceneNode("root")) {
    /** Recomputes every node's world transform from the root down. */
    fun update() {
        fun visit(node: SceneNode, parent: Matrix44) {
            node.worldTransform = parent * node.transform
            node.children.forEach { visit(it, node.worldTransform) }
        }
        visit(root, Matrix44.IDENTITY)
    }
}
