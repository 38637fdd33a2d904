// Stand-in for the framework's SVG support: writes compositions as SVG paths and reads SVG path data back into a composition.
package org.pelvilin.extra.svg

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan
import org.pelvilin.color.ColorRGBa
import org.pelvilin.color.rgb
import org.pelvilin.extra.composition.Composition
import org.pelvilin.extra.composition.CompositionNode
import org.pelvilin.extra.composition.GroupNode
import org.pelvilin.extra.composition.ShapeNode
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector2
import org.pelvilin.shape.Segment2D
import org.pelvilin.shape.Shape
import org.pelvilin.shape.ShapeContour
import org.w3c.dom.Element

private fun Double.f() = if (this == Math.rint(this)) toLong().toString() else "%.4f".format(java.util.Locale.ROOT, this).trimEnd('0').trimEnd('.')

private fun ColorRGBa.hex() = "#%02x%02x%02x".format(
    (r.coerceIn(0.0, 1.0) * 255).roundToInt(), (g.coerceIn(0.0, 1.0) * 255).roundToInt(), (b.coerceIn(0.0, 1.0) * 255).roundToInt()
)

private fun ShapeContour.pathData(): String = buildString {
    if (segments.isEmpty()) return@buildString
    val s0 = segments.first().start
    append("M ${s0.x.f()} ${s0.y.f()}")
    for (s in segments) {
        if (s.linear) append(" L ${s.end.x.f()} ${s.end.y.f()}") else {
            val c = s.cubic
            append(" C ${c.control[0].x.f()} ${c.control[0].y.f()} ${c.control[1].x.f()} ${c.control[1].y.f()} ${c.end.x.f()} ${c.end.y.f()}")
        }
    }
    if (closed) append(" Z")
}

/** Writes every shape of the composition as a `<path>` with its effective fill, stroke and stroke width. */
fun Composition.saveToFile(file: File) {
    val shapes = findShapes().map { it.flatten() }
    var w = 0.0
    var h = 0.0
    for (s in shapes) if (s.shape.contours.any { !it.empty }) s.shape.bounds.let {
        w = max(w, it.corner.x + it.width); h = max(h, it.corner.y + it.height)
    }
    val sb = StringBuilder()
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
    sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\" width=\"${ceil(w).f()}\" height=\"${ceil(h).f()}\">\n")
    for (s in shapes) {
        val d = s.shape.contours.joinToString(" ") { it.pathData() }
        sb.append("<path d=\"$d\"")
        val fill = s.effectiveFill
        val stroke = s.effectiveStroke
        sb.append(" fill=\"${fill?.hex() ?: "none"}\"")
        if (fill != null && fill.alpha < 1.0) sb.append(" fill-opacity=\"${fill.alpha.f()}\"")
        sb.append(" stroke=\"${stroke?.hex() ?: "none"}\"")
        if (stroke != null && stroke.alpha < 1.0) sb.append(" stroke-opacity=\"${stroke.alpha.f()}\"")
        s.effectiveStrokeWeight?.let { sb.append(" stroke-width=\"${it.f()}\"") }
        sb.append("/>\n")
    }
    sb.append("</svg>\n")
    file.writeText(sb.toString())
}

private val svgNumber = Regex("""[-+]?(\d+\.?\d*|\.\d+)([eE][-+]?\d+)?""")

private fun numbers(s: String) = svgNumber.findAll(s).map { it.value.toDouble() }.toList()

/** Parses path data (M L H V C S Q T Z, absolute and relative; an arc is taken as a line to its end point). */
private fun parsePath(d: String): List<ShapeContour> {
    val tokens = Regex("""[MmLlHhVvCcSsQqTtAaZz]|[-+]?(\d+\.?\d*|\.\d+)([eE][-+]?\d+)?""").findAll(d).map { it.value }.toList()
    val contours = mutableListOf<ShapeContour>()
    var segments = mutableListOf<Segment2D>()
    var p = Vector2.ZERO
    var start = Vector2.ZERO
    var lastC: Vector2? = null
    var lastQ: Vector2? = null
    var k = 0
    var cmd = ' '
    fun flush(closed: Boolean) {
        if (closed && segments.isNotEmpty() && p != start) segments.add(Segment2D(p, start))
        if (segments.isNotEmpty()) contours.add(ShapeContour.fromSegments(segments, closed))
        segments = mutableListOf()
    }
    fun num() = tokens[k++].toDouble()
    fun pt(rel: Boolean) = Vector2(num(), num()).let { if (rel) p + it else it }
    while (k < tokens.size) {
        if (tokens[k][0].isLetter()) cmd = tokens[k++][0]
        val rel = cmd.isLowerCase()
        var c: Vector2? = null
        var q: Vector2? = null
        when (cmd.uppercaseChar()) {
            'M' -> {
                flush(false); p = pt(rel); start = p
                cmd = if (rel) 'l' else 'L'
            }
            'L' -> { val e = pt(rel); segments.add(Segment2D(p, e)); p = e }
            'H' -> { val e = Vector2(num().let { if (rel) p.x + it else it }, p.y); segments.add(Segment2D(p, e)); p = e }
            'V' -> { val e = Vector2(p.x, num().let { if (rel) p.y + it else it }); segments.add(Segment2D(p, e)); p = e }
            'C', 'S' -> {
                val c0 = if (cmd.uppercaseChar() == 'C') pt(rel) else lastC?.let { p * 2.0 - it } ?: p
                c = pt(rel); val e = pt(rel)
                segments.add(Segment2D(p, c0, c, e)); p = e
            }
            'Q', 'T' -> {
                q = if (cmd.uppercaseChar() == 'Q') pt(rel) else lastQ?.let { p * 2.0 - it } ?: p
                val e = pt(rel)
                segments.add(Segment2D(p, p + (q - p) * (2.0 / 3.0), e + (q - e) * (2.0 / 3.0), e)); p = e
            }
            'A' -> { repeat(5) { num() }; val e = pt(rel); segments.add(Segment2D(p, e)); p = e }
            'Z' -> { flush(true); p = start }
            else -> error("unsupported path data '$d'")
        }
        lastC = c
        lastQ = q
    }
    flush(false)
    return contours
}

private fun polygon(points: List<Vector2>, closed: Boolean): ShapeContour =
    ShapeContour.fromSegments(points.zipWithNext { a, b -> Segment2D(a, b) } +
            if (closed && points.size > 1) listOf(Segment2D(points.last(), points.first())) else emptyList(), closed)

private fun ellipse(cx: Double, cy: Double, rx: Double, ry: Double): ShapeContour {
    val k = 4.0 / 3.0 * tan(PI / 8.0)
    val segments = (0 until 4).map { i ->
        val a0 = i * PI / 2.0
        val a1 = a0 + PI / 2.0
        val p0 = Vector2(cx + cos(a0) * rx, cy + sin(a0) * ry)
        val p1 = Vector2(cx + cos(a1) * rx, cy + sin(a1) * ry)
        Segment2D(
            p0, p0 + Vector2(-sin(a0) * rx, cos(a0) * ry) * k,
            p1 + Vector2(sin(a1) * rx, -cos(a1) * ry) * k, p1
        )
    }
    return ShapeContour.fromSegments(segments, true)
}

private fun parseColor(s: String): ColorRGBa? {
    val v = s.trim()
    // Only a handful of SVG colour keywords are known here; any other name, currentColor included,
    // gives black.
    return when {
        v == "none" || v == "transparent" -> null
        v.startsWith("#") -> rgb(v)
        // The alpha of rgba() is dropped, and percentage values are divided by 255 like plain
        // numbers.
        v.startsWith("rgb") -> numbers(v).let { ColorRGBa(it[0] / 255.0, it[1] / 255.0, it[2] / 255.0) }
        else -> when (v.lowercase()) {
            "white" -> ColorRGBa.WHITE
            "red" -> ColorRGBa.RED
            "green" -> ColorRGBa(0.0, 128 / 255.0, 0.0)
            "blue" -> ColorRGBa.BLUE
            "yellow" -> ColorRGBa.YELLOW
            "gray", "grey" -> rgb("808080")
            else -> ColorRGBa.BLACK
        }
    }
}

private fun parseTransform(s: String): Matrix44 {
    var m = Matrix44.IDENTITY
    for (t in Regex("""(\w+)\s*\(([^)]*)\)""").findAll(s)) {
        val a = numbers(t.groupValues[2])
        fun aff(a0: Double, b0: Double, c0: Double, d0: Double, e0: Double, f0: Double) = Matrix44(
            a0, c0, 0.0, e0, b0, d0, 0.0, f0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0
        )
        // skewX and skewY, which SVG transform lists allow, fall through to the identity here, and
        // rotate's optional centre arguments are ignored.
        m *= when (t.groupValues[1]) {
            "matrix" -> aff(a[0], a[1], a[2], a[3], a[4], a[5])
            "translate" -> aff(1.0, 0.0, 0.0, 1.0, a[0], a.getOrElse(1) { 0.0 })
            "scale" -> aff(a[0], 0.0, 0.0, a.getOrElse(1) { a[0] }, 0.0, 0.0)
            "rotate" -> (a[0] * PI / 180.0).let { r -> aff(cos(r), sin(r), -sin(r), cos(r), 0.0, 0.0) }
            else -> Matrix44.IDENTITY
        }
    }
    return m
}

private fun Element.attributeMap(): Map<String, String> {
    val result = mutableMapOf<String, String>()
    for (i in 0 until attributes.length) attributes.item(i).let { result[it.nodeName] = it.nodeValue }
    getAttribute("style").split(';').map { it.split(':') }.filter { it.size == 2 }.forEach { result[it[0].trim()] = it[1].trim() }
    return result
}

private fun Element.toNode(): CompositionNode? {
    val a = attributeMap()
    fun d(name: String) = a[name]?.let { numbers(it).firstOrNull() } ?: 0.0
    // Any other element, text and use among them, makes no node, so it and all its children are
    // left out of the composition.
    val node: CompositionNode = when (tagName.substringAfter(':')) {
        "svg", "g" -> GroupNode().also { g ->
            val children = childNodes
            for (i in 0 until children.length) (children.item(i) as? Element)?.toNode()?.let { g.add(it) }
        }
        "path" -> ShapeNode(Shape(parsePath(a["d"] ?: "")))
        "rect" -> ShapeNode(Shape(listOf(polygon(listOf(
            Vector2(d("x"), d("y")), Vector2(d("x") + d("width"), d("y")),
            Vector2(d("x") + d("width"), d("y") + d("height")), Vector2(d("x"), d("y") + d("height"))
        ), true))))
        "circle" -> ShapeNode(Shape(listOf(ellipse(d("cx"), d("cy"), d("r"), d("r")))))
        "ellipse" -> ShapeNode(Shape(listOf(ellipse(d("cx"), d("cy"), d("rx"), d("ry")))))
        "line" -> ShapeNode(Shape(listOf(polygon(listOf(Vector2(d("x1"), d("y1")), Vector2(d("x2"), d("y2"))), false))))
        "polyline", "polygon" -> ShapeNode(Shape(listOf(polygon(
            numbers(a["points"] ?: "").chunked(2).filter { it.size == 2 }.map { Vector2(it[0], it[1]) }, tagName == "polygon"
        ))))
        else -> return null
    }
    a["transform"]?.let { node.transform = parseTransform(it) }
    a["fill"]?.let { node.style["fill"] = parseColor(it) }
    a["stroke"]?.let { node.style["stroke"] = parseColor(it) }
    a["stroke-width"]?.let { node.style["stroke-width"] = numbers(it).firstOrNull() }
    a["fill-opacity"]?.toDoubleOrNull()?.let { o -> (node.style["fill"] as? ColorRGBa)?.let { node.style["fill"] = it.opacify(o) } }
    a["stroke-opacity"]?.toDoubleOrNull()?.let { o -> (node.style["stroke"] as? ColorRGBa)?.let { node.style["stroke"] = it.opacify(o) } }
    return node
}

/** Reads the SVG file's groups and shapes (path, rect, circle, ellipse, line, polyline, polygon) into a composition. */
fun loadSVG(file: File): Composition {
    val factory = DocumentBuilderFactory.newInstance()
    factory.isNamespaceAware = false
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    val root = factory.newDocumentBuilder().parse(file).documentElement.toNode() as? GroupNode ?: GroupNode()
    return Composition(root)
}
