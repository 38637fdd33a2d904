package demo.view.post

import demo.model.post.Post
import demo.view.TargetManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Runs a pipeline's effects in order, each reading its input targets and writing its output
 * targets; the effects' functions read names through [context].
 */
class PipelineView(val pipeline: Post.Pipeline, val context: (String) -> Any?) : AutoCloseable, KoinComponent {
    val targetManager by inject<TargetManager>()

    val effectViews = pipeline.objects.map { EffectView(it, context) }

    fun render(time: Double) {
        for (effectView in effectViews) {
            val inputs = effectView.effect.inputs.map { targetManager.resolveTarget(it) }
            val outputs = effectView.effect.outputs.map { targetManager.resolveTarget(it) }
            effectView.apply(time, inputs, outputs, emptyMap())
        }
    }

    override fun close() {
        effectViews.forEach { it.close() }
    }
}
