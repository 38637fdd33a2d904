/*
 * Gives object views access to their layer object and layer view.
 */
package demo.view

import demo.model.Layer

interface ObjectLayerView {
    val obj: Layer.Object
    val layerView: LayerView
}
