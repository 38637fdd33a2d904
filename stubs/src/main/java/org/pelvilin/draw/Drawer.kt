// Stand-in for the framework's drawer: draws nothing, keeps style and model/view/projection matrices (computed for real), traces calls with -Dstubs.trace=true.
package org.pelvilin.draw

import org.pelvilin.color.ColorRGBa
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3
import org.pelvilin.math.Vector4
import org.pelvilin.math.transforms.rotate
import org.pelvilin.math.transforms.scale
import org.pelvilin.math.transforms.translate
import org.pelvilin.shape.Path3D
import org.pelvilin.shape.Rectangle
import org.pelvilin.shape.Shape
import org.pelvilin.shape.ShapeContour
import kotlin.math.PI
import kotlin.math.tan

enum class LineJoin { MITER, ROUND }
enum class DepthTestPass { ALWAYS, LESS_OR_EQUAL }
enum class TransformTarget { MODEL, VIEW }
enum class DrawPrimitive { TRIANGLES }

data class DrawStyle(
    var clip: Rectangle? = null,
    var fill: ColorRGBa? = ColorRGBa.WHITE,
    var stroke: ColorRGBa? = ColorRGBa.BLACK,
    var strokeWeight: Double = 1.0,
    var lineJoin: LineJoin = LineJoin.MITER,
    var shadeStyle: ShadeStyle? = null,
    var fontMap: FontMap? = null,
    var depthWrite: Boolean = false,
    var depthTestPass: DepthTestPass = DepthTestPass.ALWAYS,
    /** The colour matrix as a 4x4 scale of r, g, b, a (see [tint]). */
    var colorMatrix: Matrix44 = Matrix44.IDENTITY,
)

/** A snapshot of the drawer's matrices and size. */
data class DrawContext(
    val model: Matrix44,
    val view: Matrix44,
    val projection: Matrix44,
    val width: Int,
    val height: Int,
    val contentScale: Double,
)

/** The colour matrix that multiplies by [color]. */
fun tint(color: ColorRGBa): Matrix44 = Matrix44(c0r0 = color.r, c1r1 = color.g, c2r2 = color.b, c3r3 = color.alpha)

class Drawer {
    var width = 0
        private set
    var height = 0
        private set

    var model: Matrix44 = Matrix44.IDENTITY
    var view: Matrix44 = Matrix44.IDENTITY
    var projection: Matrix44 = Matrix44.IDENTITY
    var drawStyle = DrawStyle()

    var fill: ColorRGBa?
        get() = drawStyle.fill
        set(value) { drawStyle.fill = value }
    var stroke: ColorRGBa?
        get() = drawStyle.stroke
        set(value) { drawStyle.stroke = value }
    var strokeWeight: Double
        get() = drawStyle.strokeWeight
        set(value) { drawStyle.strokeWeight = value }
    var lineJoin: LineJoin
        get() = drawStyle.lineJoin
        set(value) { drawStyle.lineJoin = value }
    var shadeStyle: ShadeStyle?
        get() = drawStyle.shadeStyle
        set(value) { drawStyle.shadeStyle = value }
    var fontMap: FontMap?
        get() = drawStyle.fontMap
        set(value) { drawStyle.fontMap = value }
    var depthWrite: Boolean
        get() = drawStyle.depthWrite
        set(value) { drawStyle.depthWrite = value }
    var depthTestPass: DepthTestPass
        get() = drawStyle.depthTestPass
        set(value) { drawStyle.depthTestPass = value }

    val bounds: Rectangle
        get() = Rectangle(0.0, 0.0, width.toDouble(), height.toDouble())

    val context: DrawContext
        get() = DrawContext(model, view, projection, width, height, RenderTarget.active.contentScale)

    private class State(
        val model: Matrix44, val view: Matrix44, val projection: Matrix44,
        val style: DrawStyle, val width: Int, val height: Int
    )

    private val stack = ArrayDeque<State>()

    private var windowWidth = 0
    private var windowHeight = 0

    internal fun resize(width: Int, height: Int) {
        windowWidth = width
        windowHeight = height
        reset()
    }

    /** Called before each frame: default style and matrices, window size. */
    internal fun reset() {
        stack.clear()
        width = windowWidth
        height = windowHeight
        defaults()
    }

    fun isolated(function: Drawer.() -> Unit) {
        stack.addLast(State(model, view, projection, drawStyle.copy(), width, height))
        try {
            function()
        } finally {
            val s = stack.removeLast()
            model = s.model
            view = s.view
            projection = s.projection
            drawStyle = s.style
            width = s.width
            height = s.height
        }
    }

    fun defaults() {
        drawStyle = DrawStyle()
        model = Matrix44.IDENTITY
        view = Matrix44.IDENTITY
        ortho()
    }

    // -- transforms --------------------------------------------------------------------------

    private fun transformBy(m: Matrix44, target: TransformTarget) {
        when (target) {
            TransformTarget.MODEL -> model *= m
            TransformTarget.VIEW -> view *= m
        }
    }

    fun translate(x: Double, y: Double) = translate(x, y, 0.0)
    fun translate(x: Double, y: Double, z: Double, target: TransformTarget = TransformTarget.MODEL) =
        transformBy(Matrix44.translate(Vector3(x, y, z)), target)
    fun translate(t: Vector3, target: TransformTarget = TransformTarget.MODEL) = translate(t.x, t.y, t.z, target)

    fun rotate(axis: Vector3, degrees: Double, target: TransformTarget = TransformTarget.MODEL) =
        transformBy(Matrix44.rotate(axis, degrees), target)

    fun scale(s: Double) = scale(s, s, s)
    fun scale(x: Double, y: Double, z: Double, target: TransformTarget = TransformTarget.MODEL) =
        transformBy(Matrix44.scale(x, y, z), target)

    /** Multiplies the view (or [target]) by a look-at matrix from [from] towards [to]. */
    fun lookAt(from: Vector3, to: Vector3, up: Vector3 = Vector3.UNIT_Y, target: TransformTarget = TransformTarget.VIEW) {
        val f = (to - from).normalized
        val s = (f cross up).normalized
        val u = s cross f
        transformBy(
            Matrix44.fromColumnVectors(
                Vector4(s.x, u.x, -f.x, 0.0),
                Vector4(s.y, u.y, -f.y, 0.0),
                Vector4(s.z, u.z, -f.z, 0.0),
                Vector4(-(s dot from), -(u dot from), f dot from, 1.0)
            ), target
        )
    }

    /** Sets a perspective projection; [fovY] in degrees. */
    fun perspective(fovY: Double, aspectRatio: Double, zNear: Double, zFar: Double) {
        val f = 1.0 / tan(fovY * PI / 360.0)
        projection = Matrix44.fromColumnVectors(
            Vector4(f / aspectRatio, 0.0, 0.0, 0.0),
            Vector4(0.0, f, 0.0, 0.0),
            Vector4(0.0, 0.0, (zFar + zNear) / (zNear - zFar), -1.0),
            Vector4(0.0, 0.0, 2.0 * zFar * zNear / (zNear - zFar), 0.0)
        )
    }

    fun ortho(left: Double, right: Double, bottom: Double, top: Double, zNear: Double, zFar: Double) {
        projection = Matrix44.fromColumnVectors(
            Vector4(2.0 / (right - left), 0.0, 0.0, 0.0),
            Vector4(0.0, 2.0 / (top - bottom), 0.0, 0.0),
            Vector4(0.0, 0.0, -2.0 / (zFar - zNear), 0.0),
            Vector4(-(right + left) / (right - left), -(top + bottom) / (top - bottom), -(zFar + zNear) / (zFar - zNear), 1.0)
        )
    }

    /** Pixel projection over the drawer's size, y down. */
    private fun ortho() = ortho(0.0, width.toDouble(), height.toDouble(), 0.0, -1.0, 1.0)

    /** Pixel projection over [renderTarget]; the drawer takes its size. */
    fun ortho(renderTarget: RenderTarget) {
        width = renderTarget.width
        height = renderTarget.height
        ortho()
    }

    // -- primitives (draw nothing) -------------------------------------------------------------

    private fun trace(name: String, vararg args: Any?, suffix: () -> String = { "" }) = StubTrace.log {
        "$name(${args.joinToString(", ")}) fill=${fill} stroke=${stroke} strokeWeight=$strokeWeight" +
                RenderTarget.active.let { if (it.isWindow) "" else " target=$it" } + suffix()
    }

    /**
     * This stub only traces; no target is cleared.
     */
    fun clear(color: ColorRGBa) = StubTrace.log { "clear($color)" }

    fun circle(position: Vector2, radius: Double) = trace("circle", position, radius)
    fun circles(positions: List<Vector2>, radius: Double) = trace("circles", "${positions.size} positions", radius)
    fun circles(positions: List<Vector2>, radii: List<Double>) = trace("circles", "${positions.size} positions", "${radii.size} radii")
    /**
     * The builder only counts its calls, and the batch's fill is never used.
     */
    fun circles(build: CircleBatchBuilder.() -> Unit) {
        val b = CircleBatchBuilder(this).apply(build)
        StubTrace.log { "circles(batch of ${b.count})" }
    }

    fun rectangle(x: Double, y: Double, width: Double, height: Double) = trace("rectangle", x, y, width, height)
    fun rectangle(rectangle: Rectangle) = trace("rectangle", rectangle)
    /**
     * The batch's fill, stroke and stroke weight are kept in the builder but never used; only the
     * count reaches the trace.
     */
    fun rectangles(build: RectangleBatchBuilder.() -> Unit) {
        val b = RectangleBatchBuilder(this).apply(build)
        StubTrace.log { "rectangles(batch of ${b.count})" }
    }

    fun lineSegment(x0: Double, y0: Double, x1: Double, y1: Double) = trace("lineSegment", x0, y0, x1, y1)

    fun point(x: Double, y: Double) = trace("point", x, y)

    fun contour(contour: ShapeContour) = trace("contour", "${contour.segments.size} segments, closed=${contour.closed}") { " bounds=${contour.bounds}" }
    fun contours(contours: List<ShapeContour>) = trace("contours", "${contours.size} contours") { " bounds=${Shape(contours).bounds}" }
    fun shape(shape: Shape) = trace("shape", "${shape.contours.size} contours")
    fun path(path: Path3D) = trace("path", "${path.segments.size} segments, closed=${path.closed}")
    fun paths(paths: List<Path3D>) = trace("paths", "${paths.size} paths")

    fun image(colorBuffer: ColorBuffer) = trace("image", colorBuffer)
    fun image(colorBuffer: ColorBuffer, source: Rectangle, target: Rectangle) = trace("image", colorBuffer, source, target)

    fun text(text: String, x: Double, y: Double) = trace("text", "\"$text\"", x, y)
    fun text(text: String, position: Vector2) = trace("text", "\"$text\"", position)

    fun vertexBuffer(vertexBuffer: VertexBuffer, primitive: DrawPrimitive) = trace("vertexBuffer", vertexBuffer, primitive)

    fun vertexBufferInstances(
        vertexBuffers: List<VertexBuffer>,
        instanceAttributes: List<VertexBuffer>,
        primitive: DrawPrimitive,
        instanceCount: Int
    ) = trace("vertexBufferInstances", vertexBuffers, instanceAttributes, primitive, instanceCount)
}

/** Collects circles with their own fill; draws nothing. */
class CircleBatchBuilder(drawer: Drawer) {
    var fill: ColorRGBa? = drawer.fill
    var count = 0
        private set

    /**
     * All three arguments are ignored; only the count grows.
     */
    fun circle(x: Double, y: Double, radius: Double) {
        count++
    }
}

/** Collects rectangles with their own fill, stroke and stroke weight; draws nothing. */
class RectangleBatchBuilder(drawer: Drawer) {
    var fill: ColorRGBa? = drawer.fill
    var stroke: ColorRGBa? = drawer.stroke
    var strokeWeight: Double = drawer.strokeWeight
    var count = 0
        private set

    /**
     * The position and size are ignored; only the count grows.
     */
    fun rectangle(x: Double, y: Double, width: Double, height: Double) {
        count++
    }
}

/** Runs [function] on [drawer] with its style and matrices restored afterwards. */
fun isolated(drawer: Drawer, function: Drawer.() -> Unit) = drawer.isolated(function)

/** Binds [target], runs [function] isolated, unbinds. */
fun Drawer.isolatedWithTarget(target: RenderTarget, function: Drawer.() -> Unit) {
    StubTrace.log { "isolatedWithTarget($target)" }
    target.bind()
    try {
        isolated(function)
    } finally {
        target.unbind()
    }
}
