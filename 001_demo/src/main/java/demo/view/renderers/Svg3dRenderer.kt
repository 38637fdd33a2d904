/*
 * Loads SVG compositions into per-shape 3D draw data and renders them under the layer's camera.
 * The asset loader turns each shape into an optional triangulated fill buffer plus rectified
 * stroke contours. draw looks that list up by the object's asset name, applies the animation
 * transform and a y-flip that centers the 1280x720 canvas, then draws the fill and then each
 * contour, trimmed by the c0/c1 range. Objects typed "svg-path-3d" get an empty list, so nothing
 * is drawn for them, and any other type throws.
 */
package demo.view.renderers

import demo.model.Layer
import demo.view.AssetLoader
import demo.view.LayerRenderer
import demo.view.ObjectView
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.DrawPrimitive
import org.pelvilin.draw.VertexBuffer
import org.pelvilin.draw.isolated
import org.pelvilin.draw.vertexBuffer
import org.pelvilin.draw.vertexFormat
import org.pelvilin.extra.shapes.path3d.toPath3D
import org.pelvilin.extra.shapes.rectify.RectifiedPath3D
import org.pelvilin.extra.shapes.rectify.rectified
import org.pelvilin.extra.svg.loadSVG
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector2
import org.pelvilin.math.transforms.buildTransform
import org.pelvilin.shape.ShapeTopology

class Svg3dRenderer : ShapeRendererBase() {
    private class ObjectPath3D(val stroke: ColorRGBa?, val strokeWeight: Double?, val path3D: RectifiedPath3D)
    private class ObjectDraw3D(val shapeIndex: Int, val fill: ColorRGBa?, val triangulation: VertexBuffer?, val paths: List<ObjectPath3D>)

    /**
     * Each shape in the composition becomes one ObjectDraw3D, keeping its index. Every contour of
     * the flattened shape carries the shape's effective stroke colour and weight.
     */
    private val compositionDraws3D = AssetLoader(program, demo.assetPath, emptyList<ObjectDraw3D>(), loader = { file, _ ->
        val composition = loadSVG(file)
        var counter = 0
        composition.findShapes().mapIndexed { shapeIndex, shape ->
            val flattened = shape.flatten()

            val paths = flattened.shape.contours.map { shapeContour ->
                val path = shapeContour.toPath3D()
                counter++
                ObjectPath3D(shape.effectiveStroke, shape.effectiveStrokeWeight, path.rectified())
            }

            // Only shapes whose topology is not OPEN get a fill buffer; open shapes get null, so
            // draw skips their fill. Each triangle writes three vertices, so 10 triangles need 30
            // vertices. Positions are lifted to z = 0.
            val triangulation = if (shape.shape.topology != ShapeTopology.OPEN) {
                val triangulation = flattened.shape.triangulation
                vertexBuffer(vertexFormat {
                    position(3)
                    textureCoordinate(2)
                }, triangulation.size * 3).also {
                    it.put {
                        // texture coordinates are normalized to the 1280x720 canvas
                        triangulation.forEach {
                            write(it.x1.xy0)
                            write(it.x1 / Vector2(1280.0, 720.0))
                            write(it.x2.xy0)
                            write(it.x2 / Vector2(1280.0, 720.0))
                            write(it.x3.xy0)
                            write(it.x3 / Vector2(1280.0, 720.0))
                        }
                    }
                }
            } else
                null


            ObjectDraw3D(shapeIndex, shape.effectiveFill, triangulation, paths)
        }
    })

    override fun draw(objectContext: LayerRenderer.ObjectContext) {
        val layer = objectContext.layerView.layer
        val obj = objectContext.obj
        val ot = objectContext.objectTime
        val objectView = objectContext.objectView as ObjectView
        val animation = objectView.animation

        // Perspective cameras scale stroke weights up so that strokes stay visible at depth, while
        // ortho leaves them unchanged; for example, a weight of 2.0 becomes 512.0 under
        // perspective.
        val strokeGain = when (layer.camera.type) {
            Layer.Camera.CameraType.ORTHO -> 1.0
            Layer.Camera.CameraType.PERSPECTIVE -> 256.0
        }


        val objectDraws = when (obj.type) {
            "svg-3d" -> {
                compositionDraws3D[objectContext.assetName!!]
            }
            "svg-path-3d" -> {
                emptyList()
            }
            else -> throw IllegalStateException("not implemented")
        }

        for (objectDraw in objectDraws) {
            drawer.isolated {
                var modelTransform = Matrix44.IDENTITY

                modelTransform *= animation.transform(ot)

                // The combined matrix is the scale times the translate, so a point is translated
                // first and then flipped. The canvas center (640, 360) maps to (0, 0), and (0, 0)
                // maps to (-640, 360). The animation transform is applied after that.
                if (obj.type != "svg-path-3d") {
                    modelTransform *= buildTransform {
                        scale(1.0, -1.0, 1.0)
                        translate(-1280.0 / 2, -720.0 / 2)
                    }
                }

                // isolated restores the model matrix after each shape, so the transforms do not
                // pile up across shapes.
                drawer.model *= modelTransform



                if (objectDraw.triangulation != null) {
                    drawer.stroke = null
                    drawer.fill = obj.fill(objectDraw.fill, animation, ot)

                    // The fill is skipped when it is null or fully transparent.
                    if (drawer.fill != null && (drawer.fill?.alpha ?: 0.0) > 0.0) {
                        drawer.vertexBuffer(objectDraw.triangulation, DrawPrimitive.TRIANGLES)
                    }
                }

                for (objectPath in objectDraw.paths) {
                    // The full 0..1 range uses the stored path directly. Any other range cuts the
                    // part between c0 and c1 out of the rectified path.
                    val drawPath = if (objectContext.functions.c0(ot) == 0.0 && objectContext.functions.c1(ot) == 1.0) {
                        objectPath.path3D.path
                    } else {
                        objectPath.path3D.sub(objectContext.functions.c0(ot), objectContext.functions.c1(ot))
                    }

                    drawer.apply {
                        stroke = obj.stroke(objectPath.stroke, animation, ot)
                        strokeWeight = obj.strokeWeight(objectPath.strokeWeight, objectContext, ot) * strokeGain
                        // The fill is cleared so that each contour is drawn as a stroke only.
                        fill = null

                        path(drawPath)
                    }
                }
            }
        }
    }
}
