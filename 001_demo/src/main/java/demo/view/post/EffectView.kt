/*
 * Wraps a Filter so that an effect's curve-driven and scripted parameters can be set on it, then
 * runs it on color buffers at a given time. At construction the effect's fcurve texts are parsed
 * into one MultiFCurve, and each declared parameter gets a typed sampler from it. The functions
 * map compiles effect code lazily and otherwise falls back to the sampler of the same name. apply
 * resolves values through these per call, hands them to applyParameters and then runs the filter.
 * close destroys the filter, so apply belongs before it.
 */
package demo.view.post

import demo.model.Parameter
import demo.model.post.IEffect
import demo.view.LazyMap
import demo.view.compile1
import lib.efcurveOrNull
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.ColorBuffer
import org.pelvilin.draw.Filter
import org.pelvilin.extra.fcurve.CompoundFCurve
import org.pelvilin.extra.fcurve.MultiFCurve
import org.pelvilin.extra.fcurve.boolean
import org.pelvilin.extra.fcurve.double
import org.pelvilin.extra.fcurve.int
import org.pelvilin.extra.fcurve.rgba
import org.pelvilin.extra.fcurve.vector2
import org.pelvilin.extra.fcurve.vector3
import org.pelvilin.extra.fcurve.vector4

class EffectView<T : Filter>(
    val filter: T,
    val effect: IEffect,
    val parameters: Map<String, Parameter>,
    val applyParameters: (T, Map<String, Parameter>, LazyMap<String, Any?>) -> Unit,
    val context: (String) -> Any?
) : AutoCloseable {

    /**
     * Created on first use, this closure is what compiled code uses to look up names in context.
     */
    val environment by lazy {
        { name: String ->
            context(name)
        }
    }

    val efcurves = effect.fcurves.mapValues {
        // The map keeps every key of effect.fcurves, and the lambda given here logs an error.
        efcurveOrNull(it.value) { logger.error { "krka" } }
    }
    val mfcurves = MultiFCurve(efcurves)

    /**
     * Each parameter needs as many keys and numeric defaults as its type has components: one,
     * three for vec3, and four for rgba and vec4. Fewer entries or an unknown type throw during
     * construction.
     */
    val samplers: Map<String, CompoundFCurve<*>> = parameters.mapValues {
        val p = it.value
        // vec2 needs two keys and defaults. "double" and "float" share one sampler kind. A boolean
        // default is true only above 0.0, so 0.5 gives true and 0.0 gives false.
        when (p.type) {
            "int" -> mfcurves.int(p.keys[0], p.defaults[0].toInt())
            "rgba" -> mfcurves.rgba(
                p.keys[0],
                p.keys[1],
                p.keys[2],
                p.keys[3],
                ColorRGBa(
                    p.defaults[0],
                    p.defaults[1],
                    p.defaults[2],
                    p.defaults[3]
                )
            )

            "vec2" -> mfcurves.vector2(
                p.keys[0],
                p.keys[1],
                org.pelvilin.math.Vector2(
                    p.defaults[0],
                    p.defaults[1]
                )
            )

            "vec3" -> mfcurves.vector3(
                p.keys[0],
                p.keys[1],
                p.keys[2],
                org.pelvilin.math.Vector3(
                    p.defaults[0],
                    p.defaults[1],
                    p.defaults[2]
                )
            )

            "vec4" -> mfcurves.vector4(
                p.keys[0],
                p.keys[1],
                p.keys[2],
                p.keys[3],
                org.pelvilin.math.Vector4(
                    p.defaults[0],
                    p.defaults[1],
                    p.defaults[2],
                    p.defaults[3]
                )
            )

            "boolean" -> mfcurves.boolean(
                p.keys[0],
                p.defaults[0] > 0.0
            )

            "double", "float" -> mfcurves.double(
                p.keys[0],
                p.defaults[0]
            )

            else -> throw IllegalStateException("type not supported '${p.type}'")
        }
    }

    /**
     * Each name is resolved once on first lookup. If there is no code for it, or compile1 returns
     * null, the sampler of the same name is used instead.
     */
    val functions = LazyMap<String, ((Double) -> Any?)?> { fn ->
        val constants = environment
        effect.functions[fn]?.let { code ->
            val cp = compile1(code, Double.NaN, constants)
            if (cp != null) {
                return@LazyMap cp
            }
        }
        val s = samplers[fn]
        if (s == null) {
            // A name with neither code nor sampler throws here, at lookup time rather than at
            // construction.
            throw IllegalStateException("no such function $fn")
        }
        // The sampler is a function of time, so it fits the same slot as compiled code.
        s.sampler()
    }

    fun apply(time: Double, inputs: List<ColorBuffer>, outputs: List<ColorBuffer>, overrides: Map<String, Any?>) {
        // Lookup order is override, then function, then sampler, then NaN. A null override counts
        // as absent. Numbers for int and boolean parameters are converted to their type.
        val ops = LazyMap<String, Any?> { v ->
            (overrides[v] ?: effect.functions[v]?.let { functions[v] }?.invoke(time))?.let { o ->
                when {
                    // Non-numeric values pass through unchanged. An override of 2.9 for an int
                    // gives 2 because toInt truncates, and 0.7 for a boolean gives true.
                    o !is Number -> o
                    parameters[v]?.type == "int" -> o.toInt()
                    parameters[v]?.type == "boolean" -> o.toDouble() > 0.0
                    else -> o
                }
            }
            ?: samplers[v]?.value(time, overrides as Map<String, Double>) ?: Double.NaN
        }
        // Values are computed lazily as applyParameters reads them, so only the parameters it asks
        // for are evaluated at this time.
        applyParameters(filter, parameters, ops)
        filter.apply(inputs.toTypedArray(), outputs.toTypedArray())
    }

    override fun close() {
        // Releases the filter's resources, and the view cannot be applied after this.
        filter.destroy()
    }

}
