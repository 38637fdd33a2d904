/*
 * Holds a pipeline object's functions by name: compiled code from obj.functions when it compiles,
 * otherwise a sampler of the fcurve with the same name. Unlike EffectView, a name with neither
 * logs an error and yields null instead of throwing.
 */
package demo.view.post

import demo.model.post.Post
import demo.view.LazyMap
import demo.view.compile1
import org.pelvilin.extra.fcurve.efcurve
import org.pelvilin.extra.fcurve.fcurve

class ObjectView(obj: Post.Pipeline.Object, context: (String) -> Any?) {

    val environment by lazy {
        { name: String ->
            context(name)
        }
    }

    val functions = LazyMap<String, ((Double) -> Any?)?> { fn ->
        val constants = environment
        obj.functions[fn]?.let { code ->
            val cp = compile1(code, Double.NaN, constants)
            if (cp != null) {
                return@LazyMap cp
            }
        }
        // When neither exists, the value stored for the name is null.
        samplers[fn]
            ?: null.also {
                logger.error { "no such function $fn" }
            }
    }

    val fcurves = obj.fcurves.mapValues {
        // Each text is parsed with efcurve, then built into an fcurve, whose sampler is taken
        // below.
        fcurve(efcurve(it.value))
    }

    val samplers: Map<String, (Double) -> Double> = fcurves.mapValues { it.value.sampler() }

    // resolve every declared function up front; runs after samplers so the fallback lookup is available
    init {
        obj.functions.keys.forEach {
            functions[it]
        }
    }
}
