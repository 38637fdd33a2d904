/*
 * Base class for shape renderers. It holds a loader that reads SVG compositions from the demo's
 * asset path, and helpers that pick the fill, stroke and stroke weight for an object. Each helper
 * switches on the object's attribute source. A null or user source takes the animated value at
 * object time ot, an asset source takes the value supplied from the shape, and modulate multiplies
 * the two.
 */
package demo.view.renderers

import demo.model.Demo
import demo.model.Layer
import demo.view.AssetLoader
import demo.view.LayerRenderer
import demo.view.ObjectRenderer
import demo.view.ObjectView
import demo.view.times
import org.koin.core.component.inject
import org.pelvilin.Program
import org.pelvilin.color.ColorRGBa
import org.pelvilin.extra.composition.Composition
import org.pelvilin.extra.composition.drawComposition
import org.pelvilin.extra.svg.loadSVG

abstract class ShapeRendererBase: ObjectRenderer() {
    /**
     * Both injections are lazy, but the compositions initializer reads them, so Koin must be able
     * to resolve them when an instance is constructed.
     */
    val program: Program by inject()
    val demo: Demo by inject()

    // loads SVG compositions from the demo's asset path
    private val compositions = AssetLoader<Composition>(program, demo.assetPath, drawComposition {  }, loader = { file, _ ->
        loadSVG(file)
    })


    fun Layer.Object.fill(objectFill: ColorRGBa?, animation: ObjectView.Animation, ot: Double): ColorRGBa {
        return when (attributes.fill) {
            null,
            Layer.Object.Attributes.AttributeSource.user -> animation.fill(ot)
            // When the asset gives no fill, the result is transparent, so the object shows no
            // fill.
            Layer.Object.Attributes.AttributeSource.asset -> objectFill ?: ColorRGBa.TRANSPARENT
            Layer.Object.Attributes.AttributeSource.modulate -> animation.fill(ot).times(objectFill ?: ColorRGBa.TRANSPARENT)
        }
    }

    fun Layer.Object.stroke(objectStroke: ColorRGBa?, animation: ObjectView.Animation, ot: Double): ColorRGBa {
        return when (attributes.stroke) {
            null,
            Layer.Object.Attributes.AttributeSource.user -> animation.stroke(ot)
            Layer.Object.Attributes.AttributeSource.asset -> objectStroke ?: ColorRGBa.TRANSPARENT
            Layer.Object.Attributes.AttributeSource.modulate -> animation.stroke(ot).times(objectStroke ?: ColorRGBa.TRANSPARENT)
        }
    }

    fun Layer.Object.strokeWeight(objectStrokeWeight: Double?, objectContext: LayerRenderer.ObjectContext, ot: Double): Double {
        return when (attributes.strokeWeight) {
            null,
            Layer.Object.Attributes.AttributeSource.user -> objectContext.functions.strokeWeight(ot)
            // A missing asset weight gives 0.0 here, but 1.0 under modulate, so it does not scale
            // the animated weight.
            Layer.Object.Attributes.AttributeSource.asset -> objectStrokeWeight ?: 0.0
            // For example, an animated weight of 2.5 with no asset weight stays 2.5, and with an
            // asset weight of 3.0 it becomes 7.5.
            Layer.Object.Attributes.AttributeSource.modulate -> objectContext.functions.strokeWeight(ot).times( objectStrokeWeight ?: 1.0)
        }
    }
}
