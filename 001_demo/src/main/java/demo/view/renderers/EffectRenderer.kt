/*
 * Applies a post-processing effect named by an object, reading from and writing to render targets
 * resolved by the target manager. Effect views are built lazily and cached per layer and per
 * effect name, and closeLayer closes and discards a layer's cache. On each draw, the object and
 * any overlapping effect-parameters objects for the same effect are sampled at their own local
 * time. The sampled values become parameter overrides passed to the effect view.
 */
package demo.view.renderers

import demo.model.Layer
import demo.view.LayerRenderer
import demo.view.ObjectRenderer
import demo.view.post.EffectView
import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger { }

class EffectRenderer : ObjectRenderer() {
    /**
     * Cache keyed first by layer and then by effect name; entries stay until closeLayer is called
     * for that layer.
     */
    val layerEffects = mutableMapOf<Layer, MutableMap<String, EffectView<*>>>()


    /**
     * A layer this renderer never drew has nothing to close. Dropping the entry makes a later draw
     * rebuild the views.
     */
    override fun closeLayer(layer: Layer) {
        val effects = layerEffects[layer] ?: return
        for (entry in effects) {
            entry.value.close()
        }
        layerEffects.remove(layer)
    }

    override fun draw(objectContext: LayerRenderer.ObjectContext) {

        val effectViews = layerEffects.getOrPut(objectContext.layerView.layer) {
            logger.info { "Creating effect view for layer ${objectContext.layerView.layer.hashCode()}" }
            mutableMapOf()
        }
        // Collect objects with parameters for this object, choose the ones that overlap now
        val effectParameterViews =
            (listOf(objectContext.obj) + objectContext.layerView.layer.objects).filter { it == objectContext.obj || it.type == "effect-parameters" }
                .associateWith { objectContext.layerView.objectViews[it] }

        val effectParameterObjects =
            listOf(objectContext.obj) + objectContext.layerView.layer.objects.filter {
                // Every object in the layer needs a time and a duration, or this throws, because
                // both are read before the type check. The window is half-open: with time 2 and
                // duration 3, draw times from 2 up to just under 5 match.
                val time =
                    it.time ?: error("No time")
                val duration =
                    it.duration ?: error("No duration")
                it.type == "effect-parameters" && objectContext.time in time..<(time + duration
                        ) && it.effect == objectContext.obj.effect
            }.sortedBy({ it.time ?: error("No time") })


        val overrides = mutableMapOf<String, Any?>()

        // The drawn object comes first and the parameter objects follow in start order. A later
        // object's value therefore replaces an earlier one for the same key.
        for (obj in effectParameterObjects) {
            val objectTime =
                objectContext.time - obj.time!!

            val view = effectParameterViews[obj] ?: error("no object view for $obj")

            for (sampler in view.fcurves) {
                overrides[sampler.key] = view.samplers[sampler.key]!!.invoke(objectTime)
            }
            for (function in view.functions1) {
                overrides[function.key] = function.value.invoke(objectTime)
            }
        }

        val effectName = objectContext.obj.effect
        checkNotNull(effectName) { "no effect" }
        val effectDefinition = objectContext.layerView.layer.effects.getValue(effectName)

        val effectView = effectViews.getOrPut(effectName) {
            logger.info { "Creating effect view for $effectName" }
            val ev = EffectView(effectDefinition, objectContext.objectView.environment)
            logger.info { ev.filter }
            ev
        }

        val inputs = effectDefinition.inputs.map { targetManager.resolveTarget(it) }

        require(inputs.isNotEmpty()) {
            "Need at least 1 input for effect $effectName"
        }

        val outputs = effectDefinition.outputs.map { targetManager.resolveTarget(it) }

        require(outputs.isNotEmpty()) {
            "Need at least 1 output for effect $effectName"
        }
        effectView.apply(objectContext.objectTime, inputs, outputs, overrides)
        // Marks each output target as used once the effect has written to it.
        for (target in effectDefinition.outputs) {
            targetManager.useTarget(target)
        }
    }

}
