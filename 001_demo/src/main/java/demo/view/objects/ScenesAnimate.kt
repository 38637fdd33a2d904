/*
 * Reads the wired input functions at parameter x to get the scenes, the animation indices and the
 * times. It then runs each selected animation on every scene, at the time that shares its
 * position. The "animate" output returns the scene list it was given. If an input is not wired,
 * the matching getter returns an empty list, so nothing is animated.
 */
package demo.view.objects

import demo.model.Demo
import demo.model.Layer
import demo.view.IObjectView
import demo.view.LayerView
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.pelvilin.Program
import kotlin.math.roundToInt

/**
 * Applies the selected animations at the given times to the input glTF scenes
 */
@ObjectTypeName("scenes-animate")
class ScenesAnimate(override val obj: Layer.Object, override val layerView: LayerView) : IObjectView(), KoinComponent {
    private val program: Program by inject()
    private val demo: demo.model.Demo by inject()

    override val renderable: Boolean = false

    override val outputFunction: String = "animate"


    @ObjectFunction(name="input")
    fun input(x: Double): List<GltfScene> {
        return (functions1["input"] as? Function1<Double, List<GltfScene>>)?.invoke(x) ?: emptyList()
    }

    @ObjectFunction(name="animations")
    fun animations(x: Double): List<Int> {
        // Indices arrive as doubles and are rounded, so 1.6 selects animation 2 and 1.4 selects
        // animation 1.
        return (functions1["animations"] as? Function1<Double, List<Double>>)?.invoke(x)?.map { it.roundToInt() } ?: emptyList()
    }
    @ObjectFunction(name="times")
    fun times(x: Double): List<Double> {
        return (functions1["times"] as? Function1<Double, List<Double>>)?.invoke(x) ?: emptyList()
    }

    override fun builtInFunctions(): Map<String, (Double) -> Any> {
        return mapOf("animate" to { x: Double ->
            val scenes = input(x)
            val animations = animations(x)
            val times = times(x)

            for (scene in scenes) {
                // Animations and times are paired by position, so times needs at least as many
                // entries as animations, and each index must exist in every scene's animation
                // list.
                for ((index, anim) in animations.withIndex()) {
                    val animation = scene.gltfSceneData.animations[anim]
                    animation.applyToTargets(times[index])
                }
            }
            // The same list object from input(x) is returned, not a copy.
            scenes
        })
    }

    override fun close() {
    }
}
