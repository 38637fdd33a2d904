/*
 * Draws a set of circles whose centres and radii come from per-object functions of object time,
 * inside an isolated drawer state. The layer paint, if one is named, is applied first. The object
 * transform and the fill, stroke and stroke-weight functions are then applied, each evaluated at
 * the same object time, before the circles are drawn.
 */
package demo.view.renderers

import demo.view.LayerRenderer
import demo.view.ObjectRenderer
import demo.view.ObjectView
import org.pelvilin.draw.isolated
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector2

class CirclesRenderer : ObjectRenderer() {

    override fun draw(objectContext: LayerRenderer.ObjectContext) {

        val ov = objectContext.objectView as ObjectView
        val ot = objectContext.objectTime
        val layerView = objectContext.layerView

        drawer.isolated {
            val paint = ov.effectivePaint?.let { layerView.paints[it] }
            paint?.let {
                it.apply(
                    drawer,
                    targetManager,
                    images,
                    objectContext.functions.paintTime(ot)
                )
                drawer.shadeStyle = it.shadeStyle
            }
            // Multiplies the object transform onto the current model matrix, so it acts inside any
            // transform already set on the drawer.
            drawer.model = drawer.model.times(Matrix44.IDENTITY.times(objectContext.transform))
            drawer.fill = objectContext.functions.fill(ot)
            drawer.stroke = objectContext.functions.stroke(ot)
            drawer.strokeWeight = objectContext.functions.strokeWeight(ot)
            val positionsFunction = objectContext.objectView.functions1["positions"] as? (Function1<Double, List<Vector2>>)
            val radiiFunction = objectContext.objectView.functions1["radii"] as? (Function1<Double, List<Double>>)

            val positions = try {
                positionsFunction?.invoke(ot)
            } catch (e: Throwable) {
                // Rethrows any failure with the function's source text and the layer's source file
                // attached, so a script error can be traced to where it is defined.
                throw RuntimeException("Error in 'positions($ot)' function: '${objectContext.obj.functions["positions"]}' in ${ov.obj.layer.sourceFile}",e)
            }
            val radii = try {
                radiiFunction?.invoke(ot)
            } catch (e: Throwable) {
                throw RuntimeException("Error in 'radii($ot)' function: '${objectContext.obj.functions["radii"]}' in ${ov.obj.layer.sourceFile}", e)
            }
            // Nothing is drawn if either function is absent or is not a one-argument function.
            if (positions != null && radii != null) {
                drawer.circles(positions, radii)
            }
        }
    }
}
