package demo.view

import demo.model.Layer
import demo.model.over

interface RenderableObjectView : ObjectLayerView {
    /**
     * Returns null when the object has no paint; the named paint must exist in the layer, or the
     * lookup throws.
     */
    fun effectivePaint(): Pair<Layer.Paint, Map<String, Double>>? {
        val didObj = obj
        return if (didObj.paint != null) {
            if (didObj.paintOverrides != null) {
                Pair(over(didObj.paintOverrides!!, layerView.layer.paints[didObj.paint]!!), didObj.constants)
            } else {
                Pair(layerView.layer.paints[didObj.paint]!!, didObj.constants)
            }
        } else {
            null
        }
    }

    /**
     * A missing duration counts as zero.
     */
    val effectiveDuration: Double
        get() = obj.duration ?: 0.0
}
