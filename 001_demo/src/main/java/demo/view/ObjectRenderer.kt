/*
 * Abstract base for object renderers: Koin lazily supplies the drawer, target manager and images,
 * and each subclass must implement draw.
 */
package demo.view

import demo.model.Layer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.pelvilin.draw.Drawer

abstract class ObjectRenderer : KoinComponent {
    protected val drawer by inject<Drawer>()
    protected val targetManager by inject<TargetManager>()
    protected val images by inject<LayerRenderer.Images>()

    /**
     * Layer hooks do nothing unless a subclass overrides them.
     */
    open fun beginLayer() { }
    open fun endLayer() { }
    open fun closeLayer(layer: Layer) { }

    abstract fun draw(objectContext: LayerRenderer.ObjectContext)
}
