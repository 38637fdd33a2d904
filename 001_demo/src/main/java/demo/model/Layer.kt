/*
 * Models a demo layer as data loaded from HOCON and turns it into a flat list of timed objects.
 * Loading decodes a file into a Layer. Layer.resolve then cascades each Object over the layer
 * defaults and its prototypes. It expands the object either by its selector frames or by its times
 * list, then by its repetitions, and finally fills braced expressions in the ids. Each expansion
 * adds index constants (t, ti, tn, tt and ri, rn, rt) for later expressions. Resolving builds new
 * copies, so sourceFile and each object's layer back-reference must be set again on the result.
 */
package demo.model

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigRenderOptions
import demo.model.post.IEffect
import filewatcher.programWatchFile
import java.io.File
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.hocon.Hocon
import kotlinx.serialization.hocon.decodeFromConfig
import kotlinx.serialization.hocon.encodeToConfig
import lib.efcurveOrDefault
import lib.evaluateExpressionOrNull
import org.pelvilin.Program
import org.pelvilin.extra.expressions.typed.evaluateTypedExpression

@Serializable
data class Layer(
  val id: String? = null,
  val enabled: Boolean = true,
  val time: Double = 0.0,
  val duration: Double = Double.MAX_VALUE,
  @SerialName("z-index")
  val zIndex: Int = 0,
  val target: String? = null,
  val fcurves: Map<String, String> = emptyMap(),
  val effects: Map<String, Effect> = emptyMap(),
  val prototypes: Map<String, Object> = emptyMap(),
  val objects: List<Object> = emptyList(),
  val paints: Map<String, Paint> = emptyMap(),
  val fonts: Map<String, Font> = emptyMap(),
  val camera: Camera = Camera(),
) {
  /**
   * Declared in the class body rather than the constructor, so every copy() of a layer, including
   * the one resolve builds, gets a fresh random uuid.
   */
  @Transient val uuid: UUID = UUID.randomUUID()

  /**
   * Hashing uses only the per-instance uuid, so two layers with identical fields still hash
   * differently.
   */
  override fun hashCode(): Int = uuid.hashCode()

  /**
   * A body property is not carried over by copy(), which is why resolve assigns it to the new
   * layer by hand.
   */
  @Transient var sourceFile: File? = null

  // Expands every object (by selector, or by times otherwise, then repetitions) into a copy
  // of this layer whose camera time is offset by the layer time.
  fun resolve(demo: Demo, selectorContext: (String) -> Any?): Layer {
    // Example: a layer time of 2.0 with a camera time of 1.0 gives the resolved camera a time of
    // 3.0. Objects without a selector get the same 2.0 added to their own time.
    val layerTime = time
    val camera = this.camera.copy(
      time = this.camera.time + layerTime,
    )
    // Each object is first cascaded over its prototypes, so later steps see inherited time,
    // repetitions and constants. Only then is it split into several objects.
    val layer = copy(objects = objects
      .map { obj -> obj.resolve(demo, this, selectorContext, prototypes) }
      .flatMap { obj ->
        if (obj.selector == null) {
          // Only this branch adds the layer time. Selector-driven objects take their time straight
          // from the selector's time expression.
          obj.flattenTimes(layerTime)
            .flatMap { it.flattenRepetitions() }
            .map { obj -> obj.resolveId() }
        } else {
          // Selector expansion replaces the times list entirely. An object with a selector never
          // goes through flattenTimes.
          obj.flattenSelector(selectorContext)
            .flatMap { it.flattenRepetitions() }
            .map { obj -> obj.resolveId() }
        }
      }, camera = camera)
    // Needed because copy() above drops the body property sourceFile.
    layer.sourceFile = sourceFile
    // Runs last because every flatten step makes new copies, and none of them carries the lateinit
    // layer field. Reading obj.layer on an object that was never resolved throws
    // UninitializedPropertyAccessException.
    layer.objects.forEach { obj -> obj.layer = layer }
    return layer
  }

    /**
     * Loads, saves and watches Layer definitions in HOCON format
     */
    companion object {
        /**
         * A missing file fails fast with IllegalArgumentException from require. Keys absent from
         * the file take the constructor defaults during decoding.
         */
        fun loadFromHocon(file: File) : Layer {
            require(file.exists()) { "'${file.absolutePath}' does not exist" }
            val config = ConfigFactory.parseFile(file)
            return Hocon.decodeFromConfig<Layer>(config)
        }

        fun saveToHocon(layer: Layer, file: File) {
            // Transient fields such as uuid, sourceFile, the objects' layer and frame are not
            // encoded, so a saved layer holds only its declared data.
            val config = Hocon.encodeToConfig(layer)
            // Renders HOCON syntax rather than JSON and leaves out both comments and origin
            // comments. The file is overwritten in full.
            val serialized = config.root().render(ConfigRenderOptions.defaults().setComments(false).setJson(false).setOriginComments(false))
            file.writeText(serialized)
        }

        /**
         * The callback loads and resolves the file and returns the resolved layer. Its sourceFile
         * is set before resolve so that resolve copies it onto the result.
         */
        fun watch(program: Program, demo: Demo, selectorContext: (String) -> Any?, file: File) = program.programWatchFile(file, onChange = {
            try {
                val layer = loadFromHocon(file)
                layer.sourceFile = file
                layer.resolve(demo, selectorContext)
            } catch (e: Throwable) {
                // Any failure, including a missing file or a bad expression, is rethrown wrapped
                // with the file path so the source of the error is visible.
                throw RuntimeException("error while loading '${file.path}'", e)
            }
        })
    }

    @Serializable
    data class Effect(
        override val effect: String,
        override val functions: Map<String, String> = mapOf(),
        override val fcurves: Map<String, String> = mapOf(),
        override val inputs: List<String> = listOf(),
        override val outputs: List<String> = listOf(),
    ) : IEffect

    /**
     * The camera time here is relative to the layer. Layer.resolve adds the layer time to it.
     */
    @Serializable
    data class Camera(
        val time: Double = 0.0,
        val type: CameraType = CameraType.ORTHO,
        val fcurves: Map<String, String> = mapOf()
    ) {
        enum class CameraType {
            @SerialName("ortho")
            ORTHO,

            @SerialName("perspective")
            PERSPECTIVE
        }
    }

    @Serializable
    data class Font(
        val name: String,
        val size: Double = 16.0,
        val contentScale: Double? = null
    )

    @Serializable
    data class Paint(
        val fcurves: Map<String, String> = emptyMap(),
        val inputs: Map<String, List<String>> = emptyMap(),
        val functions: Map<String, String> = emptyMap(),
        @SerialName("paint-style") val paintStyle: String? = null,
        @SerialName("depth-write") val depthWrite: Boolean? = null,
        @SerialName("depth-test") val depthTest: Boolean? = null
    ) : Cascadable<Paint> {
        // Entries and set values of this paint win over those of the lower one.
        override fun over(lower: Paint) = Paint(
            lower.fcurves + fcurves,
            lower.inputs + inputs,
            lower.functions + functions,
            over(paintStyle, lower.paintStyle),
            over(depthWrite, lower.depthWrite),
            over(depthTest, lower.depthTest),
        )
    }

    /**
     * Every property has a default, so an empty JSON object decodes to an Object.
     * frame is skipped by serialization, so it is always null after decoding.
     */
    @Serializable
    data class Object(
        val selector: Selector? = null,
        @SerialName("camera-type")
        val cameraType: Camera.CameraType? = null,
        val id: String? = null,
        @SerialName("parent-id")
        val parentId: String? = null,
        val prototype: String = "",
        val time: Double? = null,
        val times: List<Double>? = null,
        val duration: Double? = null,
        val durations: List<Double>? = null,
        val speed: Double? = null,
        val type: String? = null,
        val target: String? = null,
        val assets: List<String>? = null,
        val fcurves: Map<String, String> = mapOf(),
        val repetitions: Repetitions = Repetitions(),
        val attributes: Attributes = Attributes(),
        val data: Map<String, String> = mapOf(),
        val functions: Map<String, String> = mapOf(),
        val constants: Map<String, Double> = mapOf(),
        @SerialName("list-constants")
        val listConstants: Map<String, List<Double>> = mapOf(),
        val paint: String? = null,
        @SerialName("paint-overrides")
        val paintOverrides: Paint? = null,
        val instances: Instances? = null,
        val texts: List<String>? = null,
        @SerialName("text-align")
        val textAlign: TextAlign? = null,
        val fonts: List<String>? = null,
        @SerialName("image-width")
        val imageWidth: Double? = null,
        @SerialName("image-height")
        val imageHeight: Double? = null,
        val effect: String? = null,
        @Transient
        val frame: Any? = null,
        @Transient
        val uuid: UUID = UUID.randomUUID()
    ) : Cascadable<Object> {
        // Set by Layer.resolve after all expansion, never by decoding or copy().
        @Transient lateinit var layer: Layer


        // uuid is a constructor parameter, so copy() keeps it. Every object expanded from one
        // source object therefore shares that object's hash unless a new uuid is passed.
        override fun hashCode(): Int {
            return uuid.hashCode()
        }

        enum class TextAlign {
            @SerialName("left")
            LEFT,

            @SerialName("center")
            CENTER,

            @SerialName("right")
            RIGHT
        }

        // Replaces every {expression} in the ids with the value it evaluates to
        fun resolveId(): Object {
            // Matches one level of braces with no nested braces inside. For example, an id
            // "ball-{ri}" has its placeholder replaced by the toString of ri evaluated against
            // this object's constants.
            val regex = "\\{([^{}]+)\\}".toRegex()
            // When evaluation yields null, the placeholder becomes the literal text error and the
            // rest of the id is kept.
            val id2 = id?.let { regex.replace(it) { r ->
                evaluateExpressionOrNull(r.groupValues[1], constants)?.toString() ?: "error"
            }}
            val parentId2 = parentId?.let { regex.replace(it) { r ->
                evaluateExpressionOrNull(r.groupValues[1], constants)?.toString() ?: "error"
            }}
            // Returns the same instance when nothing changed, avoiding a copy for ids without
            // placeholders.
            return if (id2 == id && parentId == parentId2) {
                this
            } else {
                copy(id = id2, parentId = parentId2)
            }
        }

        fun flattenSelector(selectorContext: (String) -> Any?): List<Object> {
            // An object without a selector passes through unchanged as a one-element list.
            return selector?.let {
                // The from expression must evaluate to a list. Anything else fails with
                // IllegalArgumentException. An empty list removes the object.
                val frames = evaluateTypedExpression(it.from, selectorContext)
                require(frames is List<*>) { "'$frames' is not a list" }
                // Each list element becomes one object, with the element reachable in later
                // expressions under the name frame.
                frames.mapIndexed { idx, frame ->
                    val frameContext: (String) -> Any? = { n ->
                        if (n == "frame") {
                            // Only the name frame is answered here. Every other name falls through
                            // to the outer selector context.
                            frame
                        } else selectorContext(n)
                    }
                    // Selector ids, types and durations override the object's own values only when
                    // present and non-null. The casts throw if an expression yields another type.
                    val id2: String? = it.id?.let { e -> evaluateTypedExpression(e, frameContext) as String? }
                    val parentId2: String? = it.parentId?.let { e -> evaluateTypedExpression(e, frameContext) as String? }
                    // The time expression is mandatory and must produce a Double, otherwise the
                    // cast throws.
                    val time2: Double = evaluateTypedExpression(it.time, frameContext) as Double
                    val duration2: Double? = it.duration?.let { e -> evaluateTypedExpression(e, frameContext) as Double? }
                    val type2: String? = it.type?.let { e -> evaluateTypedExpression(e, frameContext) as String }
                    // Every selector fcurve value is itself an expression that must evaluate to a
                    // String. The results replace same-named fcurves of the object.
                    val fcurves2: Map<String, String> = it.fcurves.mapValues { (_, v) ->
                        evaluateTypedExpression(v, frameContext) as String
                    }

                    // Example with three frames: ti is 0, 1, 2; tn is 3; tt is 0, 0.5, 1. The
                    // returned objects drop the selector so they are not expanded again.
                    copy(
                        selector = null,
                        id = id2 ?: id,
                        parentId = parentId2 ?: parentId,
                        time = time2,
                        duration = duration2 ?: duration,
                        type = type2 ?: type,
                        fcurves = fcurves + fcurves2,
                        constants = constants + mapOf(
                            "ti" to idx.toDouble(),
                            "tn" to frames.size.toDouble(),
                            // A single frame is pinned to 0, like a single repetition.
                            "tt" to if (frames.size != 1) idx / (frames.size - 1.0) else 0.0,
                            "t" to time2
                        ),
                        frame = frame
                    )
                }
            } ?: listOf(this)
        }

        fun flattenTimes(layerTime: Double): List<Object> {
            // One map is reused for every time entry. This is safe because constants +
            // localConstants builds a new map for each copy.
            val localConstants = mutableMapOf<String, Double>()

            return times?.let { times ->
                if (times.isNotEmpty()) {
                    // A missing base time counts as 0.0.
                    val time = this.time ?: 0.0
                    // Example: times [0, 1, 2] with time 0.5 and layer time 10 give objects at
                    // 10.5, 11.5 and 12.5, with tt 0, 0.5 and 1.
                    times.mapIndexed { idx, it ->
                        val retTime = it + time + layerTime
                        localConstants["t"] = retTime
                        localConstants["ti"] = idx.toDouble()
                        localConstants["tt"] = if (times.size != 1) idx / (times.size - 1.0) else 0.0
                        localConstants["tn"] = times.size.toDouble()
                        // A per-index duration wins. When the durations list is shorter or absent,
                        // the single duration is used.
                        val duration = this.durations?.getOrNull(idx) ?: this.duration
                        // times and durations are cleared so the result describes exactly one
                        // occurrence.
                        copy(
                            time = retTime,
                            times = null,
                            duration = duration,
                            durations = null,
                            constants = this.constants + localConstants
                        )
                    }
                } else {
                    // An empty times list is treated like a missing one: a single object shifted
                    // by the layer time.
                    listOf(copy(time = (time ?: 0.0) + layerTime))
                }
            } ?: run {
                listOf(copy(time = (time ?: 0.0) + layerTime))
            }
        }

        fun flattenRepetitions(): List<Object> {
            // A null count leaves the object as it is. A count of 0 yields an empty list and
            // removes the object.
            val count = repetitions.count
            return if (count == null) {
                listOf(this)
            } else {
                val localConstants = mutableMapOf<String, Double>()
                // When the pattern is unset or cannot be parsed, the fallback pattern is used and
                // the error is logged instead of thrown.
                val offsetEfc = efcurveOrDefault(repetitions.offset ?: "M0h1", "M0h1") {
                    logger.error { "offset:${repetitions.offset} ${it.message}" }
                }.sampler(true)
                val speedEfc = efcurveOrDefault(repetitions.speed ?: "M1h1", "M1h1") {
                    logger.error { "speed:${repetitions.speed} ${it.message} " }
                }.sampler(true)

                // Example with count 3: ri is 0, 1, 2; rn is 3; rt is 0, 0.5, 1. A single
                // repetition is pinned to rt 0.
                localConstants["rn"] = count.toDouble()

                (0 until count).mapIndexed { index, _ ->
                    localConstants["ri"] = index.toDouble()
                    val t = if (count != 1) {
                        index / (count - 1.0)
                    } else {
                        0.0
                    }
                    localConstants["rt"] = t
                    // The speed curve is sampled at the same rt as the offset, so each copy gets
                    // its own speed. A result of 0 or less fails with IllegalArgumentException.
                    val speed = speedEfc(t)
                    require(speed > 0.0) { "speed must be larger than 0.0. ${repetitions.speed}" }
                    // The copy's time is the base time plus the offset curve sampled at rt. An
                    // object still without a time fails with IllegalStateException. Repetitions is
                    // reset to count 1 so it is not expanded again.
                    copy(
                        time = time?.let { time -> time + offsetEfc(t) } ?: error("no time"),
                        speed = speed,
                        repetitions = Repetitions(1, "M0", "M1"),
                        constants = constants + localConstants,
                    )
                }
            }
        }

        // Cascades the layer defaults, the "*" prototype, the named prototypes and this object,
        // then expands asset patterns like "dir/*.ext" into the sorted matching files under assets/.
        fun resolve(demo: Demo, layer: Layer, selectorContext: (String) -> Any?, prototypes: Map<String, Object>): Object {
            // The defaults built from the layer sit lowest, followed by the "*" prototype when the
            // layer defines one.
            val layerPrototypes = listOfNotNull(Object.default(layer), prototypes["*"])
            // Names are split on single spaces, and names with no matching prototype are skipped
            // without an error.
            val thisPrototypes = prototype.split(" ").map { it.trim() }.mapNotNull { prototypes[it] }
            // Listed from lowest to highest, so each later entry is laid over everything before
            // it. Named prototypes given later therefore outrank earlier ones, and the object
            // itself ranks highest.
            val resolve = (layerPrototypes + thisPrototypes + this).reduce { acc, prototype -> prototype.over(acc) }
            // The !! throws if the cascade leaves assets null.
            return resolve.copy(assets = resolve.assets!!.flatMap { asset ->
                if (asset.contains("*")) {
                    val path = asset.split("*").first()
                    val ex = asset.split("*.")[1].lowercase()
                    // Paths are made relative to the assets directory and sorted, giving a stable
                    // order. A missing directory makes listFiles return null, so the pattern
                    // expands to nothing.
                    File(demo.dataBase, "assets/$path").listFiles { file -> file.extension.lowercase() == ex }
                        ?.map { file -> file.relativeTo(File(demo.dataBase, "assets")).path }
                        ?.sorted() ?: listOf()
                } else {
                    listOf(asset)
                }
            })
        }


        // Built with copy() of this object, so selector, id, parentId, times, durations, effect,
        // frame and uuid come only from this object and are never inherited. For the map fields,
        // same-named keys of this object replace the lower ones.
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

        companion object {
            // Supplies the index constants with single-occurrence values, so expressions using
            // them still evaluate for objects that are neither repeated nor expanded by times or a
            // selector.
            fun default(layer: Layer): Object = Object(
                time = 0.0,
                target = layer.target ?: "layer",
                assets = listOf("asset-not-specified"),
                fcurves = emptyMap(),
                repetitions = Repetitions(1, "M0", "M1 h1"),
                attributes = Attributes(
                    Attributes.AttributeSource.user,
                    Attributes.AttributeSource.user,
                    Attributes.AttributeSource.user,
                ),
                constants = mapOf(
                    "rn" to 1.0, "ri" to 0.0, "rt" to 0.0,
                    "tn" to 1.0, "ti" to 0.0, "tt" to 0.0,
                ),
                data = emptyMap(),
                textAlign = TextAlign.CENTER,
            )
        }

        @Serializable
        data class Attributes(
            @SerialName("stroke-weight")
            val strokeWeight: AttributeSource? = null,
            val stroke: AttributeSource? = null,
            val fill: AttributeSource? = null,
        ) : Cascadable<Attributes> {
            /**
             * The constants are lowercase, so these are also the names expected in the HOCON
             * files.
             */
            enum class AttributeSource { user, asset, modulate }

            override fun over(lower: Attributes): Attributes =
                Attributes(
                    over(strokeWeight, lower.strokeWeight),
                    over(stroke, lower.stroke),
                    over(fill, lower.fill),
                )
        }

        @Serializable
        data class Instances(
            val count: Int?,
            val attributes: Map<String, String> = emptyMap(),
        ) : Cascadable<Instances> {
            // Entries of this instance win over those of the lower one.
            override fun over(lower: Instances): Instances =
                copy(
                    count = over(count, lower.count),
                    attributes = lower.attributes + attributes,
                )
        }

        @Serializable
        data class Repetitions(
            val count: Int? = null,
            val offset: String? = null,
            val speed: String? = null,
        ) : Cascadable<Repetitions> {
            // Each value set here wins; unset values fall back to the lower layer's.
            override fun over(lower: Repetitions): Repetitions =
                Repetitions(
                    count = over(count, lower.count),
                    offset = over(offset, lower.offset),
                    speed = over(speed, lower.speed),
                )
        }

        // Each string field holds an expression that flattenSelector evaluates once per element of
        // the list produced by from.
        @Serializable
        data class Selector(
            val from: String,
            val time: String,
            val duration: String? = null,
            val type: String? = null,
            val fcurves: Map<String, String> = mapOf(),
            val id: String? = null,
            val parentId: String? = null
        )
    }
}
