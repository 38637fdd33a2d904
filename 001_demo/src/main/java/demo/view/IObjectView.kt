/*
 * Base for views of one layer object that build, on first read, its curves, function table,
 * expression environment and data. The environment closure ties these together. It hands out
 * lookups into functions1, data and samplers, and those members are themselves compiled against
 * the environment, so each is evaluated only when first used. Names the environment does not
 * handle fall through to the layer view's environment, and "parent" chains to the parent object's
 * view. Demo time comes from the injected controller and demo.
 */
package demo.view

import demo.model.Demo
import lib.efcurveOrNull
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.pelvilin.extra.fcurve.FCurve
import org.pelvilin.extra.fcurve.efcurve
import org.pelvilin.extra.fcurve.fcurve

abstract class IObjectView : AutoCloseable, ObjectLayerView, KoinComponent {
    protected val demoController: DemoController by inject()
    private val demo: Demo by inject()

    /**
     * the following fields are lazy, as they exercise the environment, which is defined recursively.
     */
    val fcurves: Map<String, FCurve> by lazy {
        obj.fcurves.mapValues {
            try {
                // efcurveOrNull turns list constants into functions; its failure is rethrown to the catch.
                efcurveOrNull(it.value, obj.constants, obj.listConstants) { e -> throw e }!!
            } catch (e: Throwable) {
                // A curve that fails to build is logged with the source file, object id and curve
                // name. It is then replaced by a constant "0.0" curve, so one bad curve does not
                // stop the rest of the map from being built.
                logger.error { "in ${obj.layer.sourceFile?.name} / ${obj.id} in fcurve '${it.key}': ${e.message}" }
                fcurve(efcurve("0.0"))
            }
        }
    }
    abstract val renderable: Boolean

    /**
     * Subclasses override this to supply named built-in functions; the default supplies none.
     */
    open fun builtInFunctions(): Map<String, (Double) -> Any?> {
        return emptyMap<String, (Double) -> Any?>()
    }

    val functions1 : Map<String, (Double) -> Any?> by lazy {
        val bif = builtInFunctions()
        val of = obj.functions
        @Suppress("UNCHECKED_CAST")
        val of2 = mapOf("output" to bif[outputFunction]).filterValues { it != null } as Map<String, (Double) -> Any?>
        val cf = of.mapValues { (_, value) ->
            compile1(value, Double.NaN, this.environment)
        }

        // On key clashes the right-hand map wins, so object-defined functions override both
        // "output" and built-ins of the same name.
        bif + of2 + cf
    }

    /**
     * A sampler is built per curve name on demand; an unknown name yields null.
     */
    val samplers = LazyMap<String, ((Double) -> Double)?> { fcurve ->
        fcurves[fcurve]?.sampler(false)
    }
    protected abstract val outputFunction: String
    /**
     * "t" is demo time (controller position times timeScale) minus the object's time, infinite
     * when it has none; other names fall back to the layer environment.
     */
    open val environment : (String) -> Any?
            by lazy {
                { n: String ->
                    when (n) {
                        "t" -> if (obj.time != null) demoController.position() * demo.timeScale - obj.time!! else Double.POSITIVE_INFINITY
                        "time" -> obj.time ?: 0.0
                        "duration" -> obj.duration ?: 0.0
                        "frame" -> obj.frame
                        "parent" -> {
                            // "parent" resolves to the parent object's environment via
                            // objectsById; a parentId missing from that map throws at !!, and no
                            // parent yields null.
                            val pid = obj.parentId
                            if (pid != null) layerView.objectViews[layerView.objectsById[pid]!!].environment else null
                        }

                        "functions" -> { nn: String -> functions1[nn] }
                        "data" -> { nn: String -> data[nn] }
                        "fcurves" -> { nn: String -> samplers[nn] }
                        else -> layerView.environment(n)
                    }
                }
            }

    val data : Map<String, Any?> by lazy {
        obj.data.mapValues {
            // Each entry is compiled against the environment and evaluated once at 0.0; the
            // resulting values are then cached.
            compile1(it.value, Double.NaN, environment).invoke(0.0)
        }
    }
    

}
