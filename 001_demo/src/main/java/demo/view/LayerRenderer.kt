/*
 * Renders the enabled layers that are active at a given time, each through a cached LayerView and
 * the injected per-type object renderers. renderLayers first drops views of layers that are no
 * longer in the watcher's list. It then takes each active layer in z order, advances its
 * animation, sets up the camera, and draws its active renderable objects target by target. The
 * init block registers paint styles, shade styles, a scene renderer service and the image loader
 * in Koin. Failures are rethrown as LayerRendererException, enriched with the target and then the
 * layer.
 */
package demo.view

import demo.model.Demo
import demo.model.Layer
import demo.model.PaintStyle
import demo.services.LayerWatcherService
import demo.view.renderers.SceneRendererService
import java.io.File
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.pelvilin.Program
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.ColorBuffer
import org.pelvilin.draw.ShadeStyle
import org.pelvilin.draw.WrapMode
import org.pelvilin.draw.isolated
import org.pelvilin.draw.isolatedWithTarget
import org.pelvilin.draw.loadImage
import org.pelvilin.draw.shadeStyle
import org.pelvilin.math.Matrix44


/**
 * Component-wise product, alpha included; for example (1, 0.5, 0, 1) times (0.5, 0.5, 1, 0.5)
 * gives (0.5, 0.25, 0, 0.5).
 */
operator fun ColorRGBa.times(other: ColorRGBa): ColorRGBa {
    return ColorRGBa(
        this.r * other.r,
        this.g * other.g,
        this.b * other.b,
        this.alpha * other.alpha
    )
}

class LayerRenderer : KoinComponent {
    val program: Program by inject()
    val targetManager: TargetManager by inject()
    val bufferManager: BufferManager by inject()
    val demo: Demo by inject()
    val demoController: DemoController by inject()
    val layerWatcherService: LayerWatcherService by inject()
    val selectorContext: (String) -> Any? by inject(named("selector-context"))
    val objectRenderers: Map<String, ObjectRenderer> by inject(named("object-renderers"))

    // "layers" resolves to a lookup of a layer's environment by layer id
    val environment: (String) -> Any? by lazy {
        { n: String ->
            if (n == "layers") ({ nn: String ->
                val layer = layerWatcherService.layers.find { it.id == nn }
                layer?.let { layerViews[it].environment }
            }) else null
        }
    }


    /**
     * Each paint name maps to the watcher of paints/<name>.conf under the demo's data base;
     * callers invoke the stored function to get the current style.
     */
    private val paintStyles = LazyMap<String, () -> PaintStyle> {
        PaintStyle.watch(program, demo, File(demo.dataBase, "paints/$it.conf"))
    }
    /**
     * One shade style per paint style, built once by copying its four shader fragments.
     */
    private val shadeStyles = LazyMap<PaintStyle, ShadeStyle> {
        shadeStyle {
            fragmentPreamble = it.fragmentPreamble
            fragmentTransform = it.fragmentTransform
            vertexPreamble = it.vertexPreamble
            vertexTransform = it.vertexTransform
        }
    }

    /**
     * A path may carry a suffix after "|". The file is found by the part before it, and the suffix
     * "rgb" in any case turns off sRGB. For example, "wall.png|RGB" loads wall.png without sRGB,
     * while "wall.png" allows it. Loaded images get mipmaps and repeat wrapping on both axes.
     */
    inner class Images : AssetLoader<ColorBuffer>(
        program,
        demo.assetPath,
        pathTransformer = { it.split("|").first() },
        loader = { file, path ->
            val s = path.split("|").getOrNull(1)
            val loadSRGB = s?.lowercase() != "rgb"
            loadImage(file, allowSRGB = loadSRGB).apply {
                generateMipmaps()
                wrapU = WrapMode.REPEAT
                wrapV = WrapMode.REPEAT
            }
        }
    )

    val images = Images()

    val layerViews = LazyMap<Layer, LayerView> { layer -> LayerView(demo, layer, selectorContext) }

    /**
     * These singletons exist in Koin only once a LayerRenderer has been constructed.
     */
    init {
        getKoin().loadModules(listOf(module {
            single(named("paint-styles")) { paintStyles }
            single(named("shade-styles")) { shadeStyles }
            single { SceneRendererService() }
            single { images }
        }))
    }

    inner class ObjectContext(
        val time: Double,
        val obj: Layer.Object,
        val layerView: LayerView,
        val objectTransforms: LazyMap<Layer.Object, Matrix44>
    ) {
        /**
         * Render time relative to the object's start; throws if the object has no time.
         */
        val objectTime: Double
            get() = time - obj.time!!
        val objectView by lazy { layerView.objectViews[obj] }
        val functions by lazy { (objectView as ObjectView).objectFunctions }
        val assetName by lazy {
            // The asset index is evaluated at object time, truncated and clamped to the list. For
            // example, 3.7 with two assets picks index 1. The result is null when the object has
            // no assets.
            obj.assets?.getOrNull(functions.assetIndex(objectTime).toInt().coerceIn(0, obj.assets.size - 1))
        }
        val transform by lazy {
            objectTransforms[obj]
        }
        val imageOrTarget by lazy {
            assetName?.let {
                // Names starting with "@" refer to render targets by the rest of the name; all
                // other names are loaded as images.
                if (it.startsWith("@")) {
                    targetManager.resolveTarget(it.drop(1))
                } else {
                    images[it]
                }
            }
        }
    }

    fun renderLayers(renderTime: Double) {
        val drawer = program.drawer
        // Views of layers that were reloaded or removed are closed, with each renderer's state for
        // them.
        val current = layerWatcherService.layers
        // Layers are compared by identity, so a reloaded layer that is equal by value still counts
        // as replaced.
        layerViews.values.keys.filter { old -> current.none { it === old } }.forEach { old ->
            objectRenderers.values.distinct().forEach { it.closeLayer(old) }
            layerViews.values.remove(old)?.close()
        }
        // A layer is active on the half-open range [time, time + duration); layers with equal
        // zIndex are ordered by source file name.
        val layers = layerWatcherService.layers.filter { it.enabled && renderTime >= it.time && renderTime < (it.time + it.duration) }.sortedWith(
            compareBy({ it.zIndex }, { it.sourceFile?.name })
        )

        val targetOrder = targetManager.targetOrder()

        for (layer in layers) {
            try {
                logger.debug { "rendering ${layer.sourceFile}" }
                val layerView = layerViews[layer]
                layerView.animation(renderTime)
                // distinct ensures that a renderer registered under several types gets only one
                // beginLayer call.
                objectRenderers.values.distinct().forEach { it.beginLayer() }

                val time = layerView.animation.time

                val objectTransforms = layerView.objectTransforms(renderTime)

                drawer.isolated {

                    layerView.setupCameraTransforms(drawer, renderTime, objectTransforms)

                    // Objects are checked against the animation time, not renderTime. Only
                    // renderable objects are kept, and a missing time or duration throws
                    // IllegalStateException, which the catches here do not wrap.
                    val objects = layer.objects.filter {
                        if (layerView.objectViews[it] is RenderableObjectView) {
                            val objectTime = it.time ?: error("no time for ${it.type} in ${layer.sourceFile}")
                            time >= objectTime && time < objectTime + (it.duration
                                ?: error("no duration for $it in ${layer.sourceFile}"))
                        } else {
                            false
                        }
                    }

                    fun Layer.Object.zIndex(): Int {
                        val o = layerView.objectViews[this] as ObjectView
                        return o.objectFunctions.zIndex(time - this.time!!)
                    }

                    // groupBy keeps encounter order, so each target's list stays in z order.
                    val objectGroups = objects
                        .sortedWith(Comparator { a, b ->
                            a.zIndex().compareTo(b.zIndex())
                        })
                        .groupBy { it.target }

                    // Objects whose target is not in targetOrder are not drawn.
                    for (target in targetOrder) {
                        try {
                            val renderObjects = objectGroups[target] ?: emptyList()
                            if (renderObjects.isNotEmpty()) {
                                drawer.isolatedWithTarget(targetManager.useTarget(target)) {
                                    for (obj in renderObjects) {
                                        try {
                                            val cc = ObjectContext(time, obj, layerView, objectTransforms)
                                            // Objects with no renderer registered for their type
                                            // are skipped.
                                            objectRenderers[obj.type]?.draw(cc)
                                        } catch (e: Throwable) {
                                            throw LayerRendererException(e.message, e, obj = obj, time = time)
                                        }
                                    }
                                }
                            }
                        } catch (e: LayerRendererException) {
                            // Each level copies the exception with its own context, so by the time
                            // it leaves renderLayers it carries the object, time, target and
                            // layer.
                            throw e.copy(target = target)
                        }
                    }
                }
                // endLayer runs only when the whole layer drew without an exception.
                objectRenderers.values.distinct().forEach { it.endLayer() }
            } catch (e: LayerRendererException) {
                throw e.copy(layer = layer)
            }
        }

    }
}
