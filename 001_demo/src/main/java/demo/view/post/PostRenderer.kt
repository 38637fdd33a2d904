/*
 * Renders a demo's post-processing from a watched configuration file. When the post config
 * changes, the watcher block rebuilds the animation curves, closes and replaces every pipeline
 * view, then jumps the demo to its cue point. Each renderPost call fetches the current post and
 * samples the pipeline-index curve at the given time to pick a pipeline. It then renders that
 * pipeline's view, or copies the input into the output target if the pipeline has no view.
 */
package demo.view.post

import demo.model.Demo
import demo.model.post.Post
import demo.view.DemoController
import demo.view.TargetManager
import filewatcher.watchFile
import java.io.File
import lib.efcurveOrNull
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.pelvilin.Program
import org.pelvilin.draw.ColorBuffer
import org.pelvilin.extra.fcurve.MultiFCurve
import org.pelvilin.extra.fcurve.int

/**
 * @param context resolves names used in the post configuration
 */

class PostRenderer(val context: (String) -> Any?) : KoinComponent {
    val program by inject<Program>()
    val demo by inject<Demo>()
    val targetManager by inject<TargetManager>()
    val demoController by inject<DemoController>()

    val pipelineViews = mutableMapOf<Post.Pipeline, PipelineView>()

    val environment by lazy { { n: String -> context(n) } }

    /**
     * Each curve is parsed from its expression string, and a parse failure throws with the curve
     * name prefixed to the message.
     */
    class Animation(fcurves: Map<String, String>, demoController: DemoController) :
        MultiFCurve(fcurves.mapValues { (name, expr) ->
            efcurveOrNull(expr) { error(name + ": " + it.message) }
        }) {

        val pipelineIndex = int("pipeline-index", 0).sampler()
    }

    var animation: Animation = Animation(mapOf(), demoController)

    val postWatcher = watchFile(program, File(demo.dataBase, "post/post.conf")) { file ->

        // reload post
        val post = Post.loadFromHocon(file).resolve(context)
        animation = Animation(post.fcurves, demoController)

        // close/clear pipeline views
        for (view in pipelineViews) {
            view.value.close()
        }
        pipelineViews.clear()

        // create pipeline views
        for ((name, pipeline) in post.pipelineDefinitions) {
            pipelineViews[pipeline] = PipelineView(pipeline, environment)
        }

        logger.info { "${file.path} changed, jumping to ${demoController.cuePoint / demo.timeScale}" }
        demoController.jumpToCuePoint()

        post
    }

    fun renderPost(time: Double, input: ColorBuffer) {
        val post = postWatcher()

        // Clamps the sampled index into the list, so 5 with three pipelines becomes 2. An empty
        // pipeline list gives an empty range, which makes coerceIn throw.
        val index = animation.pipelineIndex(time).coerceIn(post.pipelines.indices)
        val currentPipelineName = post.pipelines.getOrNull(index)
        val currentPipeline =
            post.pipelineDefinitions[currentPipelineName]
                ?: error("pipeline not found")

        val currentPipelineView = pipelineViews[currentPipeline]
        if (currentPipelineView != null) {
            currentPipelineView.render(time)
        } else {
            input.copyTo(targetManager.useTarget("output").colorBuffer(0))
        }

    }
}
