package demo.model

import kotlinx.serialization.Serializable
import java.io.File

@Serializable
class Layer(
    private val id: String?,
    private val time: Double,
    private val duration: Double,
    private val target: String?,
    private val fcurves: Map<String, String>,
    private val prototypes: Map<String, Object>,
    private val fonts: Map<String, Font>,
) {

    companion object {
    }

    @Serializable
    data class Object(
        private val selector: Selector?,
        private val cameraType: Camera.CameraType?,
        private val id: String?,
        private val parentId: String?,
        private val prototype: String,
        private val time: Double?,
        private val times: List<Double>?,
        private val duration: Double?,
        private val durations: List<Double>?,
        private val speed: Double?,
        private val type: String?,
        private val target: String?,
        private val assets: List<String>?,
        private val fcurves: Map<String, String>,
        private val repetitions: Repetitions,
        private val attributes: Attributes,
        private val data: Map<String, String>,
        private val functions: Map<String, String>,
        private val constants: Map<String, Double>,
        private val listConstants: Map<String, List<Double>>,
        private val paint: String?,
        private val paintOverrides: Paint?,
        private val instances: Instances?,
        private val texts: List<String>?,
        private val textAlign: Layer.Object.TextAlign?,
        private val fonts: List<String>?,
        private val imageWidth: Double?,
        private val imageHeight: Double?,
        private val effect: String?,
        private val frame: Any?,
    ) : Cascadable<Object> {
        enum class TextAlign {
            LEFT,
            CENTER,
            RIGHT,
        }

        // Cascades the layer defaults, the "*" prototype, the named prototypes and this object,
        // then expands asset patterns like "dir/*.ext" into the sorted matching files under assets/.
        fun resolve(demo: Demo, layer: Layer, selectorContext: (String) -> Any?, prototypes: Map<String, Object>): Object {
            // The order matters. Reduce lays each entry over the result so far, so later entries
            // win: layer defaults first, then "*", then named prototypes in the order listed, then
            // this object. listOfNotNull drops a missing "*".
            val layerPrototypes = listOfNotNull(Object.default(layer), prototypes["*"])
            // A name with no matching prototype is skipped without error.
            val thisPrototypes = prototype.split(" ").map { it.trim() }.mapNotNull { prototypes[it] }
            // The list always holds this object, so reduce never sees an empty list.
            val resolve = (layerPrototypes + thisPrototypes + this).reduce { acc, prototype -> prototype.over(acc) }
            // Throws if no level of the cascade supplies assets.
            return resolve.copy(assets = resolve.assets!!.flatMap { asset ->
                if (asset.contains("*")) {
                    val path = asset.split("*").first()
                    val ex = asset.split("*.")[1].lowercase()
                    // Only that one directory is listed, not subfolders. A missing directory makes
                    // listFiles return null, which gives an empty list.
                    File(demo.dataBase, "assets/$path").listFiles { file -> file.extension.lowercase() == ex }
                        ?.map { file -> file.relativeTo(File(demo.dataBase, "assets")).path }
                        ?.sorted() ?: listOf()
                } else {
                    listOf(asset)
                }
            })
        }


        /**
         * Maps are merged, and this object's keys replace lower's. Fields not named here, such as
         * selector, id and times, keep this object's values.
         */
        override fun over(lower: Object) = copy(
            cameraType = cameraType over lower.cameraType,
            prototype = prototype,
            time = time over lower.time,
            duration = duration over lower.duration,
            speed = speed over lower.speed,
            type = type over lower.type,
            target = target over lower.target,
            assets = assets over lower.assets,
            fcurves = lower.fcurves + fcurves,
            repetitions = repetitions.over(lower.repetitions),
            attributes = attributes.over(lower.attributes),
            data = lower.data + data,
            functions = lower.functions + functions,
            constants = lower.constants + constants,
            listConstants = lower.listConstants + listConstants,
            paint = paint over lower.paint,
            paintOverrides = paintOverrides over lower.paintOverrides,
            instances = instances over lower.instances,
            texts = texts over lower.texts,
            textAlign = textAlign over lower.textAlign,
            fonts = fonts over lower.fonts,
            imageWidth = imageWidth over lower.imageWidth,
            imageHeight = imageHeight over lower.imageHeight,
        )


        companion object
    }

}
