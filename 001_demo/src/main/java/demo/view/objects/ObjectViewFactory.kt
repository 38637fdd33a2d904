/*
 * Picks the view class for a layer object by the type name in its ObjectTypeName annotation, read
 * once when the factory is built. The factory then calls that class's constructor taking
 * (Layer.Object, LayerView) by reflection. Any type not in the table gets the generic ObjectView.
 */
package demo.view.objects

import demo.model.Layer
import demo.view.IObjectView
import demo.view.LayerView
import demo.view.ObjectView

/**
 * Creates the view class whose @ObjectTypeName is the object's type, and the generic ObjectView for
 * every other type.
 */
class ObjectViewFactory {
    /**
     * Every class listed must carry ObjectTypeName, or reading .name on the missing annotation
     * throws; if two classes share a name, associateBy keeps the later one.
     */
    val viewClasses = listOf(
        MeshesFromObjObjectView::class.java,
        MeshesPointSamplerObjectView::class.java,
        Paths3dDashObjectView::class.java,
        PosesFromPaths3dObjectView::class.java,
        PoseTransformObjectView::class.java,
        ScenesAnimate::class.java,
        ScenesFromGltfObjectView::class.java,
        StaticObjectView::class.java,
        TransformsBufferObjectView::class.java,
        Vectors3dFromObjObjectView::class.java,
        Vectors3dHilbertOrderObjectView::class.java,
        Vectors3dMortonOrderObjectView::class.java,
        Vectors3dPathFinderObjectView::class.java,
    ).associateBy { it.getAnnotation(ObjectTypeName::class.java).name }

    /**
     * Only an unknown type falls back to ObjectView; getConstructor throws instead of returning
     * null, so a listed class without the two-argument constructor fails here.
     */
    fun createObjectView(obj: Layer.Object, layerView: LayerView): IObjectView =
        viewClasses[obj.type]?.getConstructor(Layer.Object::class.java, LayerView::class.java)?.newInstance(obj, layerView)
            ?: ObjectView(obj, layerView)
}
