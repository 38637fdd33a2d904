/*
 * Builds editor views for post-processing filters. The name-dispatching EffectView reads the
 * string in effect.effect, creates the matching filter and throws an IllegalStateException for any
 * unknown name. Each typed overload then hands that filter, a map from parameter key to
 * Parameter(type, component names, numeric defaults) and an update lambda to a five-argument
 * EffectView together with the environment lookup. The lambda reads values back under the same
 * keys as the map and casts them to Double, Int, Boolean, Vector2, Vector3 or ColorRGBa according
 * to the declared type ("float" and "double" both become Double). A key missing from the resolved
 * map, or a value of another type, makes the cast throw, so to add an effect you add a name to the
 * dispatch plus an overload whose map keys and lambda keys match.
 */
package demo.view.post

import demo.model.Parameter
import demo.model.post.IEffect
import lib.fx.BadVideo
import lib.fx.DCT
import lib.fx.DCTQuantizer
import lib.fx.FM
import lib.fx.IDCT
import lib.fx.PostCamera
import lib.fx.PosterizeRGB
import lib.skewX
import lib.skewY
import org.pelvilin.color.ColorRGBa
import org.pelvilin.extra.fx.blend.Add
import org.pelvilin.extra.fx.blend.Multiply
import org.pelvilin.extra.fx.blend.Normal
import org.pelvilin.extra.fx.blend.Passthrough
import org.pelvilin.extra.fx.blend.Subtract
import org.pelvilin.extra.fx.blur.BoxBlur
import org.pelvilin.extra.fx.blur.GaussianBloom
import org.pelvilin.extra.fx.blur.HashBlur
import org.pelvilin.extra.fx.blur.LaserBlur
import org.pelvilin.extra.fx.color.ColorCorrection
import org.pelvilin.extra.fx.color.Pal
import org.pelvilin.extra.fx.color.RgbToYCbcr
import org.pelvilin.extra.fx.color.YcbcrToRgb
import org.pelvilin.extra.fx.distort.Perturb
import org.pelvilin.extra.fx.distort.TapeNoise
import org.pelvilin.extra.fx.distort.VideoGlitch
import org.pelvilin.extra.fx.edges.CannyEdgeDetector
import org.pelvilin.extra.fx.tonemap.ACESTonemap
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3
import org.pelvilin.math.transforms.buildTransform
import org.pelvilin.poissonfill.PoissonFill

// Creates the view for an effect from its name
fun EffectView(effect: IEffect, environment: (String) -> Any?) = when (effect.effect) {
    "blend-multiply" -> EffectView(Multiply(), effect, environment)
    "post-camera" -> EffectView(PostCamera(), effect, environment)
    "perturb" -> EffectView(Perturb(), effect, environment)
    "hash-blur" -> EffectView(HashBlur(), effect, environment)
    "laser-blur" -> EffectView(LaserBlur(), effect, environment)
    "box-blur" -> EffectView(BoxBlur(), effect, environment)
    "aces-tonemap" -> EffectView(ACESTonemap(), effect, environment)
    "ycbcr-to-rgb" -> EffectView(YcbcrToRgb(), effect, environment)
    "rgb-to-ycbcr" -> EffectView(RgbToYCbcr(), effect, environment)
    "bad-video" -> EffectView(BadVideo(), effect, environment)
    "canny-edge-detector" -> EffectView(CannyEdgeDetector(), effect, environment)
    "fm" -> EffectView(FM(), effect, environment)
    "dct" -> EffectView(DCT(), effect, environment)
    "idct" -> EffectView(IDCT(), effect, environment)
    "dct-quantizer" -> EffectView(DCTQuantizer(), effect, environment)
    "pal" -> EffectView(Pal(), effect, environment)
    "poisson-fill" -> EffectView(PoissonFill(), effect, environment)
    "tape-noise" -> EffectView(TapeNoise(), effect, environment)
    "gaussian-bloom" -> EffectView(GaussianBloom(), effect, environment)
    "color-correction" -> EffectView(ColorCorrection(), effect, environment)
    "video-glitch" -> EffectView(VideoGlitch(), effect, environment)
    "posterize" -> EffectView(PosterizeRGB(), effect, environment)
    "pass-through" -> EffectView(Passthrough(), effect, environment)
    "blend-add" -> EffectView(Add(), effect, environment)
    "blend-subtract" -> EffectView(Subtract(), effect, environment)
    "blend-over" -> EffectView(Normal(), effect, environment)
    else -> error("unknown effect: ${effect.effect}")
}

/**
 * Multiply exposes one boolean "clip". Its default is written as 0.0 in the numeric default list,
 * but the lambda needs the resolved value as a Boolean.
 */
fun EffectView(multiply: Multiply, effect: IEffect, environment: (String) -> Any?) =
    EffectView(multiply, effect, mapOf(
        "clip" to Parameter("boolean", listOf("clip"), listOf(0.0)),
    ), { multiply, _, parameters ->
        multiply.clip = parameters["clip"] as Boolean
    }, environment)


/**
 * PostCamera has nine parameters, two of which are vec2 values built from two named components.
 * With the defaults (translate (0,0), rz 0, scale 1, skews 0), the built transform applies no
 * translation, rotation or scaling.
 */
fun EffectView(postCamera: PostCamera, effect: IEffect, environment: (String) -> Any?) =

    EffectView(postCamera, effect, mapOf(
        "translate" to Parameter("vec2", listOf("x", "y"), listOf(0.0, 0.0)),
        "rz" to Parameter("float", listOf("rz"), listOf(0.0)),
        "scale" to Parameter("float", listOf("scale"), listOf(1.0)),
        "skew-x" to Parameter("float", listOf("skew-x"), listOf(0.0)),
        "skew-y" to Parameter("float", listOf("skew-y"), listOf(0.0)),
        "filter-gain" to Parameter("float", listOf("filter-gain"), listOf(0.0)),
        "filter-width" to Parameter("float", listOf("filter-width"), listOf(1.0)),
        "filter-scale" to Parameter(
            "vec2",
            listOf("filter-scale-x", "filter-scale-y"),
            listOf(1.0, 1.0)
        ),
        "blend" to Parameter("float", listOf("blend"), listOf(1.0))
    ), { postCamera, _, parameters ->
        // the camera takes the inverse of the built transform
        postCamera.transform = buildTransform {
            // The call order fixes the order in which the matrices are composed. Skew,
            // translation, scale and rotation do not commute in general, so reordering these calls
            // changes the transform the camera receives.
            skewY(parameters["skew-y"] as Double)
            skewX(parameters["skew-x"] as Double)
            // Translate is a Vector2 assembled from the components x and y.
            translate(parameters["translate"] as Vector2)
            scale(parameters["scale"] as Double)
            rotate(parameters["rz"] as Double)
        }.inversed()
        // These filter settings do not depend on the transform above, so their order relative to
        // it does not matter.
        postCamera.filterGain = parameters["filter-gain"] as Double
        postCamera.filterWidth = parameters["filter-width"] as Double
        // filter-scale is one Vector2 made from filter-scale-x and filter-scale-y, with default
        // (1,1).
        postCamera.filterScale = parameters["filter-scale"] as Vector2
        // blend defaults to 1.0 in the map above.
        postCamera.blend = parameters["blend"] as Double

    }, environment)

/**
 * Perturb has eight parameters, seven of them scalars. The map order differs from the assignment
 * order below, which is harmless because every lookup is by key.
 */
fun EffectView(perturb: Perturb, effect: IEffect, environment: (String) -> Any?) =

    EffectView(perturb, effect, mapOf(
        "gain" to Parameter("float", listOf("gain"), listOf(0.5)),
        "scale" to Parameter("float", listOf("scale"), listOf(1.0)),
        "octaves" to Parameter("int", listOf("octaves"), listOf(5.0)),
        "decay" to Parameter("float", listOf("decay"), listOf(0.5)),
        "lacunarity" to Parameter("float", listOf("lacunarity"), listOf(2.0)),
        "phase" to Parameter("float", listOf("phase"), listOf(0.0)),
        "offset" to Parameter("vec2", listOf("x", "y"), listOf(0.0, 0.0)),
        "radius" to Parameter("float", listOf("radius"), listOf(1.0))
    ), { perturb, _, parameters ->
        perturb.gain = parameters["gain"] as Double
        // octaves is declared "int" with the default 5.0 in the Double list. The cast here needs
        // an Int, so a resolved Double would throw ClassCastException.
        perturb.octaves = parameters["octaves"] as Int
        perturb.decay = parameters["decay"] as Double
        perturb.lacunarity = parameters["lacunarity"] as Double
        perturb.phase = parameters["phase"] as Double
        // offset is a Vector2 from components x and y, with default (0,0).
        perturb.offset = parameters["offset"] as Vector2
        perturb.radius = parameters["radius"] as Double
        // scale defaults to 1.0.
        perturb.scale = parameters["scale"] as Double
    }, environment)

/**
 * RgbToYCbcr gets an empty map and a no-op lambda, so this view never writes any of the filter's
 * properties.
 */
fun EffectView(rgbToYCbcr: RgbToYCbcr, effect: IEffect, environment: (String) -> Any?) =

    EffectView(rgbToYCbcr, effect, mapOf(
    ), { _, _, _ -> }, environment)

/**
 * YcbcrToRgb, like RgbToYCbcr, has no parameters and its lambda does nothing.
 */
fun EffectView(ycbcrToRgb: YcbcrToRgb, effect: IEffect, environment: (String) -> Any?) =

    EffectView(ycbcrToRgb, effect, mapOf(
    ), { _, _, _ -> }, environment)

/**
 * Add has the same single "clip" parameter as Multiply, with the same 0.0 default in the numeric
 * list.
 */
fun EffectView(add: Add, effect: IEffect, environment: (String) -> Any?) =
    EffectView(
        add, effect, mapOf(
            "clip" to Parameter("boolean", listOf("clip"), listOf(0.0))
        ), { add, _, parameters ->
            add.clip = parameters["clip"] as Boolean
        }, environment
    )

/**
 * Subtract repeats the "clip" pattern: one boolean copied straight to the filter.
 */
fun EffectView(subtract: Subtract, effect: IEffect, environment: (String) -> Any?) =
    EffectView(
        subtract,
        effect,
        mapOf(
            "clip" to Parameter("boolean", listOf("clip"), listOf(0.0))
        ),
        { subtract, _, parameters -> subtract.clip = parameters["clip"] as Boolean },
        environment
    )

/**
 * Normal is the filter the dispatch picks for "blend-over", and it carries the same single "clip"
 * boolean.
 */
fun EffectView(normal: Normal, effect: IEffect, environment: (String) -> Any?) =
    EffectView(
        normal,
        effect,
        mapOf(
            "clip" to Parameter("boolean", listOf("clip"), listOf(0.0))
        ),
        { normal, _, parameters -> normal.clip = parameters["clip"] as Boolean },
        environment
    )

/**
 * Passthrough has no parameters, so the lambda never touches the filter.
 */
fun EffectView(passthrough: Passthrough, effect: IEffect, environment: (String) -> Any?) =

    EffectView(passthrough, effect, mapOf(
    ), { _, _, _ -> }, environment)

/**
 * Each frequency is split into an overall scalar and a per-channel vec3 multiplier that defaults
 * to (1,1,1), so by default every channel gets the scalar alone. Inside the lambda the name fm
 * refers to the filter argument, not to the outer fm_, and every write goes to its nested fm
 * property.
 */
fun EffectView(fm_: FM, effect: IEffect, environment: (String) -> Any?) =
    EffectView(fm_, effect, mapOf(
        "fade" to Parameter("double", listOf("fade"), listOf(1.0)),
        "spread" to Parameter("double", listOf("spread"), listOf(1.0)),
        "gain" to Parameter("vec3", listOf("gain-r", "gain-g", "gain-b"), listOf(2.0, 2.0, 2.0)),
        "carrier-frequency" to Parameter("double", listOf("carrier-frequency"), listOf(20.0)),
        "carrier-frequency-rgb" to Parameter("vec3", listOf("carrier-frequency-r", "carrier-frequency-g", "carrier-frequency-b"), listOf(1.0, 1.0, 1.0)),
        "signal-frequency" to Parameter("double", listOf("signal-frequency"), listOf(20.0)),
        "signal-frequency-rgb" to Parameter("vec3", listOf("signal-frequency-r", "signal-frequency-g", "signal-frequency-b"), listOf(1.0, 1.0, 1.0)),
        "phase-shift" to Parameter("double", listOf("phase-shift"), listOf(0.0)),
        "phase-shift-rgb" to Parameter("vec3", listOf("phase-shift-r", "phase-shift-g", "phase-shift-b"), listOf(0.0, 0.0, 0.0)),
        "phase-noise-gain" to Parameter("double", listOf("phase-noise-gain"), listOf(0.0)),
        "time" to Parameter("double", listOf("time"), listOf(0.0))
    ), { fm, fmFilter, parameters ->

        fm.fm.fade = parameters["fade"] as Double
        // gain is a vec3 with default (2,2,2), passed on unchanged.
        fm.fm.gain = parameters["gain"] as Vector3
        // The per-channel vector is scaled by the scalar. For example, rgb (1,2,0.5) with
        // carrier-frequency 20 gives (20,40,10).
        fm.fm.carrierFrequency = (parameters["carrier-frequency-rgb"] as Vector3) * (parameters["carrier-frequency"] as Double)
        // The signal frequency is combined the same way; with the defaults, (1,1,1)·20 gives
        // (20,20,20).
        fm.fm.signalFrequency = (parameters["signal-frequency-rgb"] as Vector3) * (parameters["signal-frequency"] as Double)
        // The scalar is added to every component. For example, rgb (0.1,0.2,0.3) with phase-shift
        // 1.0 gives (1.1,1.2,1.3).
        fm.fm.phaseShift = (parameters["phase-shift-rgb"] as Vector3) + Vector3(parameters["phase-shift"] as Double)
        fm.fm.spread = parameters["spread"] as Double
        fm.fm.phaseNoiseGain = parameters["phase-noise-gain"] as Double
        // time comes from the parameter rather than from a clock, so it only changes when that
        // parameter's resolved value changes.
        fm.fm.time = parameters["time"] as Double
    }, environment)


/**
 * DCT has no parameters and a no-op lambda.
 */
fun EffectView(dct: DCT, effect: IEffect, environment: (String) -> Any?) =
    EffectView(dct, effect, mapOf(
    ), { _, _, _ -> }, environment)

/**
 * DCTQuantizer has eight parameters: two scalars, three vec3 values and three vec2 values.
 */
fun EffectView(dctQuantizer: DCTQuantizer, effect: IEffect, environment: (String) -> Any?) =
    EffectView(dctQuantizer, effect, mapOf(
        "blend" to Parameter("double", listOf("blend"), listOf(1.0)),
        "scramble" to Parameter("vec3", listOf("scramble-r", "scramble-g", "scramble-b"), listOf(0.01, 0.01, 0.01)),
        "scatter" to Parameter("vec3", listOf("scatter-r", "scatter-g", "scatter-b"), listOf(2.0, 2.0, 2.0)),
        "bitrate" to Parameter("double", listOf("bitrate"), listOf(1000.0)),
        "phase" to Parameter("double", listOf("phase"), listOf(0.0)),
        "bands" to Parameter(
            "vec2",
            listOf("band-low", "band-high"),
            listOf(1.0 / 3.0, 2.0 / 3.0)
        ),
        "gains" to Parameter("vec3", listOf("gain-low", "gain-mid", "gain-high"), listOf(1.0, 1.0, 1.0)),
        "slopes" to Parameter("vec2", listOf("slope-low", "slope-high"), listOf(0.0, 0.0))
    ), { dctQuantizer, _, parameters ->
        dctQuantizer.blend = parameters["blend"] as Double
        // bitrate defaults to 1000.0.
        dctQuantizer.bitrate = parameters["bitrate"] as Double

        // scramble is a vec3 from scramble-r/g/b, with default 0.01 in each channel.
        dctQuantizer.scramble = parameters["scramble"] as Vector3
        // scatter is a vec3 with default (2,2,2).
        dctQuantizer.scatter = parameters["scatter"] as Vector3

        // phase defaults to 0.0.
        dctQuantizer.phase = parameters["phase"] as Double

        // bands is a Vector2 of band-low and band-high, with default (1/3, 2/3) ≈ (0.333, 0.667).
        dctQuantizer.bands = parameters["bands"] as Vector2
        // gains is a Vector3 whose components are ordered gain-low, gain-mid, gain-high, and all
        // default to 1.0.
        dctQuantizer.gains = parameters["gains"] as Vector3
        // slopes is a Vector2 of slope-low and slope-high, with default (0,0).
        dctQuantizer.slopes = parameters["slopes"] as Vector2
    }, environment)

/**
 * IDCT, like DCT, exposes nothing and its lambda does nothing.
 */
fun EffectView(idct: IDCT, effect: IEffect, environment: (String) -> Any?) =
    EffectView(idct, effect, mapOf(
    ), { _, _, _ -> }, environment)

/**
 * BoxBlur has three parameters. window is declared "int" with default 0.0 and must resolve to an
 * Int to pass the cast.
 */
fun EffectView(boxBlur: BoxBlur, effect: IEffect, environment: (String) -> Any?) =

    EffectView(boxBlur, effect, mapOf(
        "window" to Parameter("int", listOf("window"), listOf(0.0)),
        "gain" to Parameter("double", listOf("gain"), listOf(1.0)),
        "spread" to Parameter("double", listOf("spread"), listOf(1.0))
    ), { fx, fxFilter, parameters ->
        fx.window = parameters["window"] as Int
        // gain defaults to 1.0.
        fx.gain = parameters["gain"] as Double
        // spread defaults to 1.0.
        fx.spread = parameters["spread"] as Double
    }, environment)

/**
 * BadVideo has thirteen parameters, all declared "double". The "time" parameter is written to
 * iFrame, so the frame is driven by the parameter value and not by any clock here.
 */
fun EffectView(badVideo: BadVideo, effect: IEffect, environment: (String) -> Any?) =

    EffectView(badVideo, effect, mapOf(
        "time" to Parameter("double", listOf("time"), listOf(0.0)),
        "brightness" to Parameter("double", listOf("brightness"), listOf(0.1)),
        "noise-frequency" to Parameter("double", listOf("noise-frequency"), listOf(1.0)),
        "noise-floor" to Parameter("double", listOf("noise-floor"), listOf(0.5)),
        "track-noise-white" to Parameter("double", listOf("track-noise-white"), listOf(0.3)),
        "track-noise-spread" to Parameter("double", listOf("track-noise-spread"), listOf(0.25)),
        "track-noise-gain" to Parameter("double", listOf("track-noise-gain"), listOf(2.0)),
        "track-distort-amplitude" to Parameter("double", listOf("track-distort-amplitude"), listOf(40.0)),
        "track-distort-power" to Parameter("double", listOf("track-distort-power"), listOf(80.0)),
        "track-scatter" to Parameter("double", listOf("track-scatter"), listOf(0.0)),
        "track-perturb-gain" to Parameter("double", listOf("track-perturb-gain"), listOf(0.0)),
        "track-perturb-phase" to Parameter("double", listOf("track-perturb-phase"), listOf(0.0)),
        "track-perturb-frequency" to Parameter("double", listOf("track-perturb-frequency"), listOf(0.0)),
    ), { fx, fxFilter, parameters ->
        fx.iFrame = parameters["time"] as Double
        // noise-floor defaults to 0.5.
        fx.noiseFloor = parameters["noise-floor"] as Double
        // noise-frequency defaults to 1.0.
        fx.noiseFrequency = parameters["noise-frequency"] as Double

        // The three track-noise values default to white 0.3, spread 0.25 and gain 2.0.
        fx.trackNoiseWhite = parameters["track-noise-white"] as Double
        // track-noise-spread is copied unchanged.
        fx.trackNoiseSpread = parameters["track-noise-spread"] as Double
        // track-noise-gain is copied unchanged.
        fx.trackNoiseGain = parameters["track-noise-gain"] as Double


        // track-distort-amplitude defaults to 40.0.
        fx.trackDistortAmplitude = parameters["track-distort-amplitude"] as Double
        // track-distort-power defaults to 80.0.
        fx.trackDistortPower = parameters["track-distort-power"] as Double

        // track-scatter and the three track-perturb values all default to 0.0.
        fx.trackScatter = parameters["track-scatter"] as Double
        // track-perturb-gain is copied unchanged.
        fx.trackPerturbGain = parameters["track-perturb-gain"] as Double
        // The perturb frequency is assigned before the phase, the reverse of their order in the
        // map; lookups are by key, so the order does not matter.
        fx.trackPerturbFrequency = parameters["track-perturb-frequency"] as Double
        // track-perturb-phase is copied unchanged.
        fx.trackPerturbPhase = parameters["track-perturb-phase"] as Double

        // brightness defaults to 0.1.
        fx.brightness = parameters["brightness"] as Double


    }, environment)

/**
 * HashBlur has four parameters. samples is an "int" with default 1.0, and the lambda needs it as
 * an Int.
 */
fun EffectView(hashBlur: HashBlur, effect: IEffect, environment: (String) -> Any?) =

    EffectView(hashBlur, effect, mapOf(
        "samples" to Parameter("int", listOf("samples"), listOf(1.0)),
        "gain" to Parameter("double", listOf("gain"), listOf(1.0)),
        "radius" to Parameter("double", listOf("radius"), listOf(1.0)),
        "seed" to Parameter("double", listOf("seed"), listOf(0.0))
    ), { fx, fxFilter, parameters ->
        fx.samples = parameters["samples"] as Int
        // gain defaults to 1.0.
        fx.gain = parameters["gain"] as Double
        // radius defaults to 1.0.
        fx.radius = parameters["radius"] as Double
        // The key "seed" is written to the filter's time property.
        fx.time = parameters["seed"] as Double
    }, environment)


/**
 * CannyEdgeDetector has two rgba colours and four doubles. fill defaults to opaque black (0,0,0,1)
 * and stroke to opaque white (1,1,1,1).
 */
fun EffectView(cannyEdgeDetector: CannyEdgeDetector, effect: IEffect, environment: (String) -> Any?) =

    EffectView(cannyEdgeDetector, effect, mapOf(
        "fill" to Parameter(
            "rgba",
            listOf("fill-r", "fill-g", "fill-b", "fill-a"),
            listOf(0.0, 0.0, 0.0, 1.0)
        ),
        "stroke" to Parameter(
            "rgba",
            listOf("stroke-r", "stroke-g", "stroke-b", "stroke-a"),
            listOf(1.0, 1.0, 1.0, 1.0)
        ),
        "threshold-0" to Parameter("double", listOf("threshold-0"), listOf(0.0)),
        "threshold-1" to Parameter("double", listOf("threshold-1"), listOf(1.0)),
        "thickness" to Parameter("double", listOf("thickness"), listOf(1.0)),
        "fade" to Parameter("double", listOf("fade"), listOf(1.0))
    ), { fx, fxFilter, parameters ->
        // colors are passed opaque, their alpha goes to the opacity properties
        fx.backgroundColor = (parameters["fill"] as ColorRGBa).copy(alpha = 1.0)
        // For example, fill (0,0,0,0.5) becomes backgroundColor (0,0,0,1.0) with backgroundOpacity
        // 0.5.
        fx.backgroundOpacity = (parameters["fill"] as ColorRGBa).alpha
        // The stroke colour is forced opaque in the same way before it reaches foregroundColor.
        fx.foregroundColor = (parameters["stroke"] as ColorRGBa).copy(alpha = 1.0)
        // The stroke alpha becomes foregroundOpacity; with the default stroke it is 1.0.
        fx.foregroundOpacity = (parameters["stroke"] as ColorRGBa).alpha
        // threshold-0 defaults to 0.0.
        fx.threshold0 = parameters["threshold-0"] as Double
        // threshold-1 defaults to 1.0.
        fx.threshold1 = parameters["threshold-1"] as Double
        // thickness defaults to 1.0.
        fx.thickness = parameters["thickness"] as Double
        // fade defaults to 1.0.
        fx.fade = parameters["fade"] as Double
    }, environment)

/**
 * Pal has four doubles, all with default 0.0.
 */
fun EffectView(pal: Pal, effect: IEffect, environment: (String) -> Any?) =

    EffectView(pal, effect, mapOf(
        "amount" to Parameter("double", listOf("amount"), listOf(0.0)),
        "pixelation" to Parameter("double", listOf("pixelation"), listOf(0.0)),
        "filter-gain" to Parameter("double", listOf("filter-gain"), listOf(0.0)),
        "filter-inverse-gain" to Parameter("double", listOf("filter-inverse-gain"), listOf(0.0)),
    ), { fx, fxFilter, parameters ->
        fx.amount = parameters["amount"] as Double
        // pixelation is copied unchanged.
        fx.pixelation = parameters["pixelation"] as Double
        // The key "filter-gain" is written to the filter's filter_gain property.
        fx.filter_gain = parameters["filter-gain"] as Double
        // The key "filter-inverse-gain" is written to filter_invgain.
        fx.filter_invgain = parameters["filter-inverse-gain"] as Double
    }, environment)


/**
 * LaserBlur declares twelve parameters. Unlike the other int parameters, passes is accepted as
 * either Int or Double: a Double is truncated toward zero by toInt (15.7 gives 15). Any other type
 * raises an IllegalStateException naming its class, and a missing value makes p!! throw
 * NullPointerException first.
 */
fun EffectView(laserBlur: LaserBlur, effect: IEffect, environment: (String) -> Any?) =

    EffectView(laserBlur, effect, mapOf(
        "radius" to Parameter("double", listOf("radius"), listOf(-0.18)),
        "aberration" to Parameter("double", listOf("aberration"), listOf(0.006)),
        "amp-0" to Parameter("double", listOf("amp-0"), listOf(0.5)),
        "amp-1" to Parameter("double", listOf("amp-1"), listOf(0.5)),
        "center" to Parameter("vec2", listOf("center-x", "center-y"), listOf(0.0, 0.0)),
        "exp" to Parameter("double", listOf("exp"), listOf(0.739)),
        "linear-input" to Parameter("boolean", listOf("linear-input"), listOf(1.0)),
        "linear-output" to Parameter("boolean", listOf("linear-output"), listOf(1.0)),
        "phase" to Parameter("double", listOf("phase"), listOf(0.0)),
        "passes" to Parameter("int", listOf("passes"), listOf(15.0)),
        "vignette" to Parameter("double", listOf("vignette"), listOf(0.0)),
        "vignette-size" to Parameter("double", listOf("vignette-size"), listOf(0.0)),
    ), { fx, fxFilter, parameters ->
        fx.radius = parameters["radius"] as Double
        // aberration defaults to 0.006.
        fx.aberration = parameters["aberration"] as Double
        // amp-0 and amp-1 both default to 0.5.
        fx.amp0 = parameters["amp-0"] as Double
        // amp-1 is copied unchanged.
        fx.amp1 = parameters["amp-1"] as Double
        // center is a Vector2 from center-x and center-y, with default (0,0).
        fx.center = parameters["center"] as Vector2
        // exp defaults to 0.739.
        fx.exp = parameters["exp"] as Double
        // phase defaults to 0.0.
        fx.phase = parameters["phase"] as Double
        // passes may arrive as Int or Double
        fx.passes = when (val p = parameters["passes"]) {
            is Int -> p
            is Double -> p.toInt()
            else -> error("expected number, got ${p!!::class}")
        }
        // vignette defaults to 0.0.
        fx.vignette = parameters["vignette"] as Double
        // vignette-size defaults to 0.0.
        fx.vignetteSize = parameters["vignette-size"] as Double
    }, environment)

/**
 * PoissonFill gets an empty map and a no-op lambda.
 */
fun EffectView(poissonFill: PoissonFill, effect: IEffect, environment: (String) -> Any?) =
    EffectView(poissonFill, effect, mapOf(), { _, _, _ -> }, environment)

/**
 * TapeNoise has eleven parameters, including one boolean and one rgba.
 */
fun EffectView(tapeNoise: TapeNoise, effect: IEffect, environment: (String) -> Any?) =
    EffectView(tapeNoise, effect, mapOf(
        "gain" to Parameter("double", listOf("gain"), listOf(0.5)),
        "seed" to Parameter("double", listOf("seed"), listOf(0.0)),
        "deform-amplitude" to Parameter("double", listOf("deform-amplitude"), listOf(0.0)),
        "deform-frequency" to Parameter("double", listOf("deform-frequency"), listOf(1.0)),
        "gap-frequency" to Parameter("double", listOf("gap-frequency"), listOf(0.0)),
        "gap-high" to Parameter("double", listOf("gap-high"), listOf(-0.99)),
        "gap-low" to Parameter("double", listOf("gap-low"), listOf(-1.0)),
        "noise-low" to Parameter("double", listOf("noise-low"), listOf(0.5)),
        "noise-high" to Parameter("double", listOf("noise-high"), listOf(0.8)),
        "monochrome" to Parameter("boolean", listOf("monochrome"), listOf(0.0)),
        "tint" to Parameter("rgba", listOf("tint-r", "tint-g", "tint-b", "tint-a"), listOf(1.0, 1.0, 1.0, 1.0)),
    ), { tapeNoise, _, parameters ->
        tapeNoise.gain = parameters["gain"] as Double
        // The key "seed" is written to the filter's time property.
        tapeNoise.time = parameters["seed"] as Double

        // deform-amplitude defaults to 0.0.
        tapeNoise.deformAmplitude = parameters["deform-amplitude"] as Double
        // deform-frequency defaults to 1.0.
        tapeNoise.deformFrequency = parameters["deform-frequency"] as Double

        // gap-frequency defaults to 0.0.
        tapeNoise.gapFrequency = parameters["gap-frequency"] as Double
        // gap-high defaults to -0.99.
        tapeNoise.gapHigh = parameters["gap-high"] as Double
        // gap-low defaults to -1.0, just below gap-high.
        tapeNoise.gapLow = parameters["gap-low"] as Double

        // noise-low defaults to 0.5.
        tapeNoise.noiseLow = parameters["noise-low"] as Double
        // noise-high defaults to 0.8.
        tapeNoise.noiseHigh = parameters["noise-high"] as Double


        // monochrome is a boolean whose default is written as 0.0 and which must resolve to a
        // Boolean.
        tapeNoise.monochrome = parameters["monochrome"] as Boolean
        // tint is passed whole, alpha included, unlike the Canny colours, which are split into
        // colour and opacity. It defaults to (1,1,1,1).
        tapeNoise.tint = parameters["tint"] as ColorRGBa
    }, environment)

/**
 * ColorCorrection has five doubles and one boolean.
 */
fun EffectView(colorCorrection: ColorCorrection, effect: IEffect, environment: (String) -> Any?) =
    EffectView(colorCorrection, effect, mapOf(
        "gamma" to Parameter("double", listOf("gamma"), listOf(1.0)),
        "hue-shift" to Parameter("double", listOf("hue-shift"), listOf(0.0)),
        "saturation" to Parameter("double", listOf("saturation"), listOf(1.0)),
        "brightness" to Parameter("double", listOf("brightness"), listOf(0.0)),
        "contrast" to Parameter("double", listOf("contrast"), listOf(0.0)),
        "clamped" to Parameter("boolean", listOf("clamped"), listOf(1.0)),
    ), { fx, fxFilter, parameters ->
        fx.gamma = parameters["gamma"] as Double
        // hue-shift defaults to 0.0.
        fx.hueShift = parameters["hue-shift"] as Double
        // saturation defaults to 1.0.
        fx.saturation = parameters["saturation"] as Double
        // brightness defaults to 0.0.
        fx.brightness = parameters["brightness"] as Double
        // contrast defaults to 0.0.
        fx.contrast = parameters["contrast"] as Double
        // clamped is a boolean whose default is written as 1.0.
        fx.clamped = parameters["clamped"] as Boolean
    }, environment)

/**
 * PosterizeRGB exposes blend and per-channel levels, while window is set to 1 inside the lambda on
 * every update instead of being a parameter.
 */
fun EffectView(posterize: PosterizeRGB, effect: IEffect, environment: (String) -> Any?) =

    EffectView(posterize, effect, mapOf(

        "levels" to Parameter("vec3", listOf("r", "g", "b"), listOf(256.0, 256.0, 256.0)),
        "blend" to Parameter("double", listOf("blend"), listOf(1.0))
    ), { fx, fxFilter, parameters ->
        fx.window = 1
        // blend defaults to 1.0.
        fx.blend = parameters["blend"] as Double
        // levels is a Vector3 from components r, g and b, with default 256 in each channel.
        fx.levels = parameters["levels"] as Vector3


    }, environment)



/**
 * For ACESTonemap, the "gain" parameter (default 1.0) is written to exposureBias.
 */
fun EffectView(acesTonemap: ACESTonemap, effect: IEffect, environment: (String) -> Any?) =

    EffectView(acesTonemap, effect, mapOf(

        "levels" to Parameter("vec3", listOf("r", "g", "b"), listOf(256.0, 256.0, 256.0)),
        "gain" to Parameter("double", listOf("gain"), listOf(1.0))
    ), { fx, fxFilter, parameters ->
        fx.exposureBias = parameters["gain"] as Double


    }, environment)


/**
 * GaussianBloom declares nine parameters, two of which are "int".
 */
fun EffectView(gaussianBloom: GaussianBloom, effect: IEffect, environment: (String) -> Any?) =
    EffectView(gaussianBloom, effect, mapOf(
        "shape" to Parameter("double", listOf("shape"), listOf(1.0)),
        "window" to Parameter("int", listOf("window"), listOf(5.0)),
        "sigma" to Parameter("double", listOf("sigma"), listOf(1.0)),
        "gain" to Parameter("double", listOf("gain"), listOf(1.0)),
        "noise-gain" to Parameter("double", listOf("noise-gain"), listOf(0.25)),
        "noise-seed" to Parameter("double", listOf("noise-seed"), listOf(0.25)),
        "passes" to Parameter("int", listOf("passes"), listOf(6.0)),
        "pregain" to Parameter("double", listOf("pregain"), listOf(1.0)),
        "srgb" to Parameter("boolean", listOf("srgb"), listOf(1.0)),
    ), { fx, fxFilter, parameters ->
        fx.shape = parameters["shape"] as Double
        // window is an int with default 5.0 in the numeric list, and it must resolve to an Int for
        // this cast.
        fx.window = parameters["window"] as Int
        // sigma defaults to 1.0.
        fx.sigma = parameters["sigma"] as Double
        // gain defaults to 1.0.
        fx.gain = parameters["gain"] as Double
        // noise-gain defaults to 0.25.
        fx.noiseGain = parameters["noise-gain"] as Double
        // noise-seed also defaults to 0.25.
        fx.noiseSeed = parameters["noise-seed"] as Double

        // passes is an int with default 6.0. Unlike the LaserBlur conversion, this direct cast
        // rejects a Double.
        fx.passes = parameters["passes"] as Int
        // pregain defaults to 1.0.
        fx.pregain = parameters["pregain"] as Double


    }, environment)

/**
 * VideoGlitch declares eleven parameters, and most hyphenated keys map onto shortened property
 * names.
 */
fun EffectView(videoGlitch: VideoGlitch, effect: IEffect, environment: (String) -> Any?) =
    EffectView(videoGlitch, effect, mapOf(
        "seed" to Parameter("double", listOf("seed"), listOf(0.0)),
        "amplitude" to Parameter("double", listOf("amplitude"), listOf(1.0)),
        "v-freq" to Parameter("double", listOf("v-freq"), listOf(4.0)),
        "p-freq" to Parameter("double", listOf("p-freq"), listOf(10.0)),
        "h-freq" to Parameter("double", listOf("h-freq"), listOf(80.0)),
        "p-offset" to Parameter("double", listOf("p-offset"), listOf(0.0)),
        "scroll-offset-0" to Parameter("double", listOf("scroll-offset-0"), listOf(0.0)),
        "scroll-offset-1" to Parameter("double", listOf("scroll-offset-1"), listOf(0.0)),
        "border-height" to Parameter("double", listOf("border-height"), listOf(0.05)),
        "linear-input" to Parameter("boolean", listOf("linear-input"), listOf(0.0)),
        "linear-output" to Parameter("boolean", listOf("linear-output"), listOf(0.0)),
    ), { videoGlitch, _, parameters ->
        videoGlitch.time = parameters["seed"] as Double
        // amplitude defaults to 1.0.
        videoGlitch.amplitude = parameters["amplitude"] as Double
        // The key "v-freq" (default 4.0) goes to vfreq.
        videoGlitch.vfreq = parameters["v-freq"] as Double
        // The key "p-freq" (default 10.0) goes to pfreq.
        videoGlitch.pfreq = parameters["p-freq"] as Double
        // The key "h-freq" (default 80.0) goes to hfreq.
        videoGlitch.hfreq = parameters["h-freq"] as Double
        // The key "p-offset" (default 0.0) goes to poffset.
        videoGlitch.poffset = parameters["p-offset"] as Double
        // Both scroll offsets default to 0.0.
        videoGlitch.scrollOffset0 = parameters["scroll-offset-0"] as Double
        // scroll-offset-1 is copied unchanged to scrollOffset1.
        videoGlitch.scrollOffset1 = parameters["scroll-offset-1"] as Double
        // border-height defaults to 0.05.
        videoGlitch.borderHeight = parameters["border-height"] as Double
    }, environment)
