/*
 * Supplies the per-layer rendering state: lazily created object views, camera views, fonts and
 * paints, each keyed by model data. environment exposes object environments by name or id, and
 * defers any other name to the constructor's context function. objectTransforms builds world
 * matrices for one render time by chaining parent transforms, and setupCameraTransforms uses such
 * a map to set the drawer's projection and view. close releases the object views and paints held
 * in those maps.
 */
package demo.view

import demo.model.Demo
import demo.model.Layer
import demo.model.PaintStyle
import demo.view.objects.ObjectViewFactory
import filewatcher.watch
import java.io.File
import lib.efcurveOrNull
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import org.pelvilin.draw.Drawer
import org.pelvilin.draw.RenderTarget
import org.pelvilin.draw.ShadeStyle
import org.pelvilin.draw.loadFont
import org.pelvilin.extra.fcurve.MultiFCurve
import org.pelvilin.extra.fcurve.double
import org.pelvilin.math.Matrix44

class LayerView(demo: Demo, val layer: Layer, context: (String) -> Any?) : AutoCloseable, KoinComponent {
        val demo: Demo by inject()
        val paintStyles: LazyMap<String, () -> PaintStyle> by inject(named("paint-styles"))
        val shadeStyles: LazyMap<PaintStyle, ShadeStyle> by inject(named("shade-styles"))
        val environment by lazy {
            // "objects" yields the environments of every layer object in list order, and
            // "objectsById" yields a function that throws for an unknown id.
            fun(n: String) = if (n == "objects") {
                layer.objects.map { objectViews[it].environment }
            } else if (n == "objectsById") {
                { nn: String ->
                    val obj = objectsById[nn] ?: error("no such object $nn")
                    objectViews[obj].environment
                }
            } else context(n)
        }

        private val objectViewFactory: ObjectViewFactory by inject()

        val objectViews = LazyMap<Layer.Object, IObjectView> { obj ->
            objectViewFactory.createObjectView(obj, this@LayerView)
        }

        val cameras = LazyMap<Layer.Camera, CameraView> { camera -> CameraView(camera) }
        /**
         * Objects without an id are left out; when two objects share an id, toMap keeps the later
         * one.
         */
        val objectsById: Map<String, Layer.Object> =
        layer.objects.mapNotNull { layerObject -> layerObject.id?.let { it to layerObject } }.toMap()
        val fonts = LazyMap<Layer.Font, FontView> { key ->
            val path = File(demo.assetPath, key.name).path
            val size = key.size
            // Without an explicit contentScale, the font takes the active render target's scale at
            // the moment it is first requested.
            val scale = key.contentScale ?: RenderTarget.active.contentScale
            FontView(loadFont(path, size, contentScale = scale))
        }

        /**
         * The parameter map is part of the key, so one paint used with different values gets a
         * separate PaintView for each.
         */
        val paints = LazyMap<Pair<Layer.Paint, Map<String, Double>>, PaintView> { key ->
            watch(paintStyles[key.first.paintStyle ?: error("no paint-style defined for paint")]) {
                this.values.remove(key)
            }

            // The style factory is invoked on every rebuild, and its result keys the shade-style
            // lookup.
            val paintStyle = paintStyles[key.first.paintStyle?: error("no paint-style defined for paint")]()
            val shadeStyle = shadeStyles[paintStyle]

            PaintView(shadeStyle, paintStyle, key.first, key.second, this@LayerView)
        }

        class Animation(fcurves: Map<String, String>) :
            MultiFCurve(fcurves.mapValues { efcurveOrNull(it.value) { t -> logger.error { t.message } } }) {
            private var currentTime: Double = 0.0

            val timeSampler = double("time", 0.0).sampler()

            val time: Double
                get() {
                    // A "time" curve remaps time: the value is that curve sampled at currentTime.
                    // Without one, invoke(2.0) makes time 2.0.
                    return if ("time" in compounds) {
                        timeSampler(currentTime)
                    } else {
                        currentTime
                    }
                }

            operator fun invoke(time: Double) {
                currentTime = time
            }
        }

        val animation: Animation by lazy { Animation(layer.fcurves) }

    fun setupCameraTransforms(
        drawer: Drawer,
        renderTime: Double,
        transforms: LazyMap<Layer.Object, Matrix44>
    ) {
        val aspectRatio = RenderTarget.active.width.toDouble() / RenderTarget.active.height
        val objectCameras = layer.objects.filter { it.type == "camera" }
        // A camera object is active while time <= renderTime < time + duration. For example, time
        // 1 and duration 2 cover 1.0 up to just below 3.0. A null time or duration throws here.
        val activeCameras = objectCameras.filter {
            (it.time!!..<(it.time + it.duration!!)).contains(renderTime)
        }
        // Among overlapping cameras, the one that started last wins.
        val cameraObject = activeCameras.maxByOrNull { it.time!! }

        if (cameraObject == null) {
            // -- activate the layer camera
            val camera = layer.camera
            val cameraView = cameras[layer.camera]
            // The layer camera is animated in time relative to its own start.
            cameraView.animation(renderTime - camera.time)
            with(cameraView.animation) {
                when (layer.camera.type) {
                    // The frustum is magnitude * aspectRatio wide and magnitude high. For example,
                    // magnitude 2 and aspect 1.5 give x in -1.5..1.5 and y in -1..1.
                    Layer.Camera.CameraType.ORTHO -> drawer.ortho(
                        -magnitude * aspectRatio / 2.0, magnitude * aspectRatio / 2.0,
                        -magnitude / 2.0, magnitude / 2.0,
                        orthoNear, orthoFar
                    )

                    Layer.Camera.CameraType.PERSPECTIVE -> drawer.perspective(fov, aspectRatio, perspectiveNear, perspectiveFar)
                }
                drawer.view = drawer.view * transform
            }
        } else {
            // The cast throws if the factory produced a different IObjectView type for this
            // camera.
            val objectView = objectViews[cameraObject] as ObjectView
            val objectTime = renderTime - cameraObject.time!!

            when (cameraObject.cameraType) {
                // A camera object without a cameraType is treated as orthographic.
                Layer.Camera.CameraType.ORTHO, null -> {
                    val magnitude = objectView.objectFunctions.magnitude(objectTime)
                    drawer.ortho(
                        -magnitude * aspectRatio / 2.0, magnitude * aspectRatio / 2.0,
                        -magnitude / 2.0, magnitude / 2.0,
                        objectView.objectFunctions.orthoNear(objectTime),
                        objectView.objectFunctions.orthoFar(objectTime)
                    )

                }
                Layer.Camera.CameraType.PERSPECTIVE -> {
                    drawer.perspective(
                        objectView.objectFunctions.fov(objectTime),
                        aspectRatio,
                        objectView.objectFunctions.perspectiveNear(objectTime),
                        objectView.objectFunctions.perspectiveFar(objectTime)
                    )
                }
                else -> error("camera type '${cameraObject.cameraType}' not supported")
            }

            // The object's world matrix places the camera, so its inverse is what converts world
            // coordinates into view space.
            drawer.view = drawer.view * transforms[cameraObject].inversed
        }
    }

    /**
     * Every call returns a new map for that time. Parents are resolved through this same map, so
     * an ancestor's transform is computed once and then reused.
     */
    fun objectTransforms(renderTime: Double) = LazyMap<Layer.Object, Matrix44> { layerObject ->
                val pt: Matrix44 = layerObject.parentId?.let {
                    val parent = (objectsById[it] ?: error("no object named $it"))
                    this[parent]
                } ?: Matrix44.IDENTITY

                // An object without a start time is evaluated as if it started at 0.
                val objectTime = renderTime - (layerObject.time ?: 0.0)
                val ov = (objectViews[layerObject] as ObjectView)
                try {
                    pt * ov.objectFunctions.transform(objectTime)
                } catch (e: Throwable) {
                    // Errors are rethrown with the failing object attached.
                    throw LayerRendererException(e.message, e, obj = layerObject)
                }
    }

    override fun close() {
        objectViews.values.forEach {
            it.value.close()
        }
        paints.values.forEach { it.value.close() }
    }
}
