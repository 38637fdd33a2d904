// Stand-in for the framework's composition: a tree of groups and shapes with inherited fill, stroke, stroke width and transform.
package org.pelvilin.extra.composition

import org.pelvilin.color.ColorRGBa
import org.pelvilin.math.Matrix44
import org.pelvilin.shape.Shape
import org.pelvilin.shape.ShapeContour

/**
 * A node of a [Composition]. [style] holds the attributes set on this node ("fill", "stroke": ColorRGBa or
 * null for none; "stroke-width": Double); an attribute not set here is inherited from the parent, and at the
 * root the SVG defaults apply (black fill, no stroke, width 1).
 */
open class CompositionNode {
    var parent: GroupNode? = null
    var transform: Matrix44 = Matrix44.IDENTITY
    val style = mutableMapOf<String, Any?>()

    internal fun inherited(key: String, default: Any?): Any? =
        if (key in style) style[key] else parent.let { if (it == null) default else it.inherited(key, default) }

    val effectiveFill: ColorRGBa? get() = inherited("fill", ColorRGBa.BLACK) as ColorRGBa?
    val effectiveStroke: ColorRGBa? get() = inherited("stroke", null) as ColorRGBa?
    val effectiveStrokeWeight: Double? get() = inherited("stroke-width", 1.0) as Double?
    val effectiveTransform: Matrix44 get() = (parent?.effectiveTransform ?: Matrix44.IDENTITY) * transform
}

class GroupNode(val children: MutableList<CompositionNode> = mutableListOf()) : CompositionNode() {
    fun add(node: CompositionNode) {
        node.parent = this
        children.add(node)
    }
}

class ShapeNode(val shape: Shape) : CompositionNode() {
    /** A parentless copy with the effective transform applied to the contours and the effective style set. */
    fun flatten(): ShapeNode {
        val m = effectiveTransform
        return ShapeNode(Shape(shape.contours.map { it.transform(m) })).also {
            it.style["fill"] = effectiveFill
            it.style["stroke"] = effectiveStroke
            it.style["stroke-width"] = effectiveStrokeWeight
        }
    }
}

class Composition(val root: GroupNode) {
    /** Every shape node, depth first in document order. */
    fun findShapes(): List<ShapeNode> {
        val result = mutableListOf<ShapeNode>()
        fun visit(n: CompositionNode) {
            when (n) {
                is ShapeNode -> result.add(n)
                is GroupNode -> n.children.forEach { visit(it) }
            }
        }
        visit(root)
        return result
    }
}

/** Records contours with the current stroke (and no fill) into a composition. */
class CompositionDrawer {
    val root = GroupNode()
    var stroke: ColorRGBa? = ColorRGBa.BLACK

    fun contour(contour: ShapeContour) {
        root.add(ShapeNode(Shape(listOf(contour))).also {
            it.style["fill"] = null
            it.style["stroke"] = stroke
        })
    }
}

fun drawComposition(draw: CompositionDrawer.() -> Unit): Composition =
    Composition(CompositionDrawer().apply(draw).root)
