/*
 * Looks up an object's paint in its layer's paint table, applies any per-object overrides, and
 * pairs it with the object's constants.
 */
package demo.view

import demo.model.Layer
import demo.model.over

interface RenderableObjectView : ObjectLayerView {
    fun effectivePaint(): Pair<Layer.Paint, Map<String, Double>>? {
        val layerObject = obj
        return if (layerObject.paint != null) {
            if (layerObject.paintOverrides != null) {
                // The !! throws if the layer has no paint under that name.
                Pair(over(layerObject.paintOverrides, layerView.layer.paints[layerObject.paint]!!), layerObject.constants)
            } else {
                Pair(layerView.layer.paints[layerObject.paint]!!, layerObject.constants)
            }
        } else {
            null
        }
    }

    val effectiveDuration: Double
        get() = obj.duration ?: 0.0
}
