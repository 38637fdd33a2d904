/*
 * Draws a timeline view of the demo: each watched layer becomes a row of bars, one per timed
 * object, with the current time and the cue point shown as vertical markers. renderUI sorts the
 * layers, then draws in isolated passes: object bars, optional per-object curves, layer labels and
 * separators, then the time and cue markers and the difference between them. It captures the
 * drawer's view and projection before translating. Inside each pass, defaults() resets the
 * transforms, so model positions are turned into screen positions by hand using the captured
 * matrices or scale and offset vectors.
 */
package demo.view

import demo.model.Demo
import demo.services.LayerWatcherService
import lib.subX
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.pelvilin.Program
import org.pelvilin.color.ColorHSVa
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.RenderTarget
import org.pelvilin.draw.isolated
import org.pelvilin.extra.color.presets.DARK_ORANGE
import org.pelvilin.extra.color.tools.shiftHue
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3
import org.pelvilin.math.Vector4
import org.pelvilin.math.transforms.project
import org.pelvilin.shape.Rectangle

/**
 * Every dependency is resolved through Koin's lazy inject delegate on first access.
 */
class UIRenderer : KoinComponent {
    private val program: Program by inject()
    private val demo: Demo by inject()
    private val demoController: DemoController by inject()

    private val layerWatcherService: LayerWatcherService by inject()

    private val layerRenderer: LayerRenderer by inject()

    var showFCurves = false

    /**
     * Time zero sits this many units right of the left edge, leaving a column for layer names.
     */
    val layerLabelWidth = 200.0

    // visible area of the active render target in model coordinates
    private val viewBounds: Rectangle
        get() {
            // The combined view and model matrix is inverted so the active target's pixel corners
            // map back into model space. The result lets the curve pass skip bars that are off
            // screen.
            val vi = (program.drawer.view * program.drawer.model).inversed
            val tl = vi * Vector4(0.0, 0.0, 0.0, 1.0)
            val br = vi * Vector4(
                RenderTarget.active.width - 0.0,
                RenderTarget.active.height - 0.0,
                0.0, 1.0
            )
            return Rectangle(tl.xy, br.x - tl.x, br.y - tl.y)
        }

    /**
     * Units per time step: width minus 210 spread over the duration, then divided by
     * demo.timeScale. Example: width 1210, duration 10, timeScale 2 gives 1000 / 10 / 2 = 50.
     */
    fun timeScale() = (RenderTarget.active.width - 210.0) / demo.duration / demo.timeScale

    /**
     * Only the top-left and bottom-right corners are mapped as points (w = 1), and an axis-aligned
     * rectangle is rebuilt from them.
     */
    fun project(view: Matrix44, rectangle: Rectangle): Rectangle {
        val tl = view * rectangle.corner.xy01
        val br = view * rectangle.position(1.0, 1.0).xy01
        return Rectangle(tl.x, tl.y, br.x - tl.x, br.y - tl.y)
    }

    fun renderUI(time: Double) {
        val drawer = program.drawer

        // These are read before the translate below, so later screen projections use the view as
        // it was on entry.
        val oldView = drawer.view
        val oldProjection = drawer.projection

        val timescale = timeScale()

        val width = RenderTarget.active.width
        val height = RenderTarget.active.height

        // Only the x of the projected point is used, as the screen column of the current time.
        val timeX = project(Vector3(time * timescale + layerLabelWidth),
            oldProjection, oldView, width, height).x


        val layers = layerWatcherService.layers

        // Rows follow zIndex, then file name. Kotlin's compareBy orders a null name before any
        // non-null one. The index in this list is the row ordinal used by every pass.
        val sortedLayers = layers.sortedWith((
                compareBy(
                    { it.zIndex },
                    { it.sourceFile?.name }
                )))

        drawer.clear(ColorRGBa.GRAY.shade(0.25))

        drawer.translate(layerLabelWidth, 0.0)

        val vb = viewBounds

        // Transforming a direction (w = 0) yields only the scale, and the origin (w = 1) yields
        // only the offset. These are read after the translate, so the offset includes it.
        val scaleXY = drawer.view.times(Vector4(1.0, 1.0, 0.0, 0.0)).xy
        val offsetXY = drawer.view.times(Vector4(0.0, 0.0, 0.0, 1.0)).xy

        drawer.isolated {
            drawer.defaults()


            drawer.rectangles {
                stroke = ColorRGBa.BLACK
                strokeWeight = 0.1
                sortedLayers.forEachIndexed { ordinal, layer ->
                    val lv = layerRenderer.layerViews[layer]
                    layer.objects.forEach { o ->
                        if (o.time != null && o.duration != null) {
                            // Rows alternate between two grays, and an object active at time turns
                            // white. Example: time 2 and duration 3 is active for 2 <= time < 5.
                            fill = if (ordinal % 2 == 0) ColorRGBa.GRAY else ColorRGBa.GRAY.shade(.5)
                            val ov = lv.objectViews[o]
                            val duration = o.duration
                            if (o.time <= time && o.time + duration > time) {
                                fill = ColorRGBa.WHITE
                            }
                            // Row n's top is at (n + 1) * 24, which leaves a free strip above row
                            // 0, and each bar is 16 high. Example: ordinal 1 gives y 48 before
                            // scaling.
                            rectangle((layerLabelWidth + o.time * timescale) * scaleXY.x + offsetXY.x,
                                (ordinal + 1) * 24.0 * scaleXY.y + offsetXY.y,
                                duration * timescale * scaleXY.x,
                                16.0 * scaleXY.y)
                        }
                    }
                }
            }
        }

        if (showFCurves) {
            drawer.isolated {
                drawer.defaults()
                drawer.strokeWeight = 0.1

                sortedLayers.forEachIndexed { ordinal, layer ->
                    val lv = layerRenderer.layerViews[layer]
                    // The orange line marks where the layer starts. It spans from 4 above this
                    // row's bar to 4 above the next row's.
                    val x = layer.time * timescale * scaleXY.x + layerLabelWidth * scaleXY.x + offsetXY.x
                    val y0 =
                        ((ordinal + 1) * 24.0 - 4.0) * scaleXY.y + offsetXY.y
                    val y1 =
                        ((ordinal + 2) * 24.0 - 4.0) * scaleXY.y + offsetXY.y


                    stroke = ColorRGBa.DARK_ORANGE
                    strokeWeight = 1.0
                    lineSegment(
                        x, y0,
                        x, y1
                    )

                    strokeWeight = 0.1
                    layer.objects.forEach { o ->
                        if (o.time == null || o.duration == null) return@forEach
                        val ov = lv.objectViews[o]
                        val duration = o.duration

                        val active = o.time <= time && o.time + duration > time

                        // The bar is built without the label offset, in the same space as vb, so
                        // the intersection test below compares like with like.
                        val r = Rectangle(
                            o.time * timescale, (ordinal + 1) * 24.0,
                            duration * timescale, 16.0
                        )

                        if (active && r.intersects(vb)) {
                            val pr = project(oldView, r)
                            ov.fcurves.forEach { (key, fc) ->

                                val tfc = fc.subX(0.0, duration)
                                val tfcBounds = tfc.bounds

                                // hs stretches the curve's value range to the bar's 16 units, and
                                // its negative sign puts higher values nearer the top. A flat
                                // curve would divide by zero, so it gets -1 and is centred with ho
                                // = 0.5. Example: height 4 gives hs = -4.
                                val hs =
                                    if (tfcBounds.height == 0.0) -1.0 else -16.0 / tfcBounds.height
                                val ho = if (tfcBounds.height == 0.0) 0.5 else 0.0


                                // The hue shift comes from the key's hash, so within one run the
                                // same key always gets the same color.
                                stroke = ColorRGBa.RED.shiftHue<ColorHSVa>(key.hashCode().toDouble())

                                // The offset maps the curve's largest value to the bar's top edge
                                // and its smallest to the top plus 16 scaled units. pr comes from
                                // oldView, so the label width is added separately.
                                contours(
                                    tfc.contours(
                                        Vector2(timescale * scaleXY.x, hs * scaleXY.y),
                                        Vector2(layerLabelWidth, 0.0) * scaleXY
                                                + pr.position(0.0, ho)
                                                - tfcBounds.position(0.0, 1.0) * scaleXY * hs
                                    )
                                )
                            }

                            // The first label is the object's start multiplied by demo.timeScale.
                            // The second is the controller position minus that start, drawn beside
                            // the time marker.
                            fill = ColorRGBa.BLACK
                            text(
                                "%.3f".format(o.time * demo.timeScale),
                                Vector2(layerLabelWidth, 0.0) * scaleXY + pr.position(0.0, 0.0)
                                        + Vector2(5.0, 10.0)
                            )
                            text(
                                "%.3f".format((demoController.position() - o.time) * demo.timeScale),
                                Vector2(timeX, pr.position(0.0, 0.0).y) + Vector2(5.0, 26.0)
                            )
                        }
                    }
                }
            }
        }

        drawer.isolated {
            drawer.defaults()

            sortedLayers.forEachIndexed { ordinal, layer ->
                fill = ColorRGBa.BLACK
                // y is the separator between this row and the next, and ty is the label height.
                // The name is drawn twice: once in black, then one unit up and left in white,
                // which gives a shadow. Disabled layers are dimmed.
                val y = project(
                    Vector3(0.0, (ordinal + 2) * 24.0 - 4.0, 0.0), oldProjection, oldView, width, height
                ).y
                val ty = project(
                    Vector3(0.0, (ordinal + 2) * 24.0 - 16.0, 0.0), oldProjection, oldView, width, height
                ).y
                text(layer.sourceFile?.nameWithoutExtension ?: "", 11.0, ty + 4.0)
                fill = if (layer.enabled) (if (ordinal % 2 == 0) ColorRGBa.WHITE else ColorRGBa.WHITE.shade(0.85)) else ColorRGBa.WHITE.shade(.2)
                text(layer.sourceFile?.nameWithoutExtension ?: "", 10.0, ty - 1.0 + 4.0)

                stroke = ColorRGBa.BLACK.opacify(0.5)
                lineSegment(0.0, y, width * 1.0, y)
            }
        }

        val cuePointX = project(
            Vector3(demoController.cuePoint * timescale + layerLabelWidth),
            oldProjection, oldView, width, height
        ).x

        drawer.isolated {
            drawer.defaults()
            stroke = ColorRGBa.GREEN
            lineSegment(timeX, 0.0, timeX, height * 1.0)
            fill = ColorRGBa.GREEN
            // The label sits 12 right of the marker but is kept at least 140 from the right edge.
            val lx = (4.0 + 8.0 + timeX).coerceAtMost(RenderTarget.active.width - 140.0)
            text("%.3f".format(time) + " / " + "%.3fs".format(time / demo.timeScale), lx, 12.0)

            stroke = ColorRGBa.BLUE
            lineSegment(cuePointX, 0.0, cuePointX, height * 1.0)

            fill = ColorRGBa.BLUE
            val lx2 = (4.0 + 8.0 + cuePointX).coerceAtMost(RenderTarget.active.width - 140.0)
            text(
                "%.3f".format(demoController.cuePoint) + " / " + "%.3fs".format(demoController.cuePoint / demo.timeScale),
                lx2, height - 12.0
            )

            fill = ColorRGBa.PINK
            stroke = ColorRGBa.PINK

            // A pink line joins the time and cue markers near the bottom. Their difference is
            // printed starting 50 left of the midpoint, first raw and then divided by
            // demo.timeScale.
            lineSegment(timeX, height - 24.0, cuePointX, height - 24.0)
            val x0 = (timeX + cuePointX) / 2.0 - 50.0
            drawer.isolated {
                drawer.defaults()
                text("%.3f".format(time - demoController.cuePoint), x0, height - 24.0)
                fill = ColorRGBa.PINK.shade(.5)
                text(
                    "%.3fs".format((time - demoController.cuePoint) / demo.timeScale),
                    x0 + 64.0, height - 24.0
                )
            }
        }
    }

}
