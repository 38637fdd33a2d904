/*
 * Plays a demo from a data folder. It reads the demo and player settings, sizes the window to the
 * render target, loads datasets and music, and registers the shared services in one Koin
 * container. Each frame turns the audio position into demo time and runs four steps in order:
 * clear the targets, render the layers, resolve the targets, and post-process the "layer" target.
 * It then draws the "output" target and, if enabled, the UI. Any failure is stored on the
 * DemoController, which stops rendering while it is in error and shows the message in red over the
 * frame.
 */
package demo

import audio.VorbisChannel
import demo.model.Configuration
import demo.model.Demo
import demo.services.LayerWatcherService
import demo.view.BufferManager
import demo.view.DemoController
import demo.view.LayerRenderer
import demo.view.ObjectRenderer
import demo.view.TargetManager
import demo.view.UIRenderer
import demo.view.loaders.DatasetLoader
import demo.view.objects.ObjectViewFactory
import demo.view.post.PostRenderer
import demo.view.renderers.BlitRenderer
import demo.view.renderers.CirclesRenderer
import demo.view.renderers.EffectRenderer
import demo.view.renderers.ImageRenderer
import demo.view.renderers.MeshInstanceRenderer
import demo.view.renderers.MeshRenderer
import demo.view.renderers.SceneRenderer
import demo.view.renderers.SubtitleRenderer
import demo.view.renderers.Svg3dRenderer
import demo.view.renderers.TextRenderer
import demo.view.renderers.WireframeRenderer
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.pelvilin.Program
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.Drawer

private val logger = KotlinLogging.logger { }

/**
 * Plays the demo in the data folder given as the first argument (default demos/tutorial): its
 * settings are demo.conf and configuration.conf there.
 */
fun main(args: Array<String>) = application {
    // With no argument this is the relative path demos/tutorial, resolved against the working
    // directory.
    val dataFolder = File(args.getOrElse(0) { "demos/tutorial" })
    // Demo's dataBase becomes the folder holding demo.conf, so the music and asset paths below
    // resolve inside dataFolder.
    val demo = Demo.loadFromHocon(File(dataFolder, "demo.conf"))
    val configuration = Configuration.loadFromHocon(File(dataFolder, "configuration.conf"))
    configure {
        width = configuration.target.width
        height = configuration.target.height
        title = dataFolder.name
    }
    program {
        val program = this
        // Datasets load before Koin starts, so the selector-context lambda can close over them.
        val datasets = DatasetLoader(demo).apply { loadDatasets() }
        val channel = VorbisChannel(File(demo.dataBase, demo.music))
        // Koin creates each single lazily, on its first get or inject, so the lookups further down
        // decide when the services are built.
        val koin = startKoin {
            modules(module {
                // Components that inject Program or Drawer get this running program and its
                // drawer.
                single<Program> { program }
                single<Drawer> { program.drawer }
                single { demo }
                single { configuration }
                // Datasets by name, and "layers" for the environments of other layers by id.
                single<(String) -> Any?>(named("selector-context")) {
                    { n: String -> if (n == "layers") get<LayerRenderer>().environment(n) else datasets.environment(n) }
                }
                // Keys are object type names; both "svg-3d" and "svg-path-3d" map to the single
                // Svg3dRenderer made on the next line, so any state it holds is shared by both
                // types.
                single<Map<String, ObjectRenderer>>(named("object-renderers")) {
                    val svg3d = Svg3dRenderer()
                    mapOf(
                        "blit" to BlitRenderer(), "circles" to CirclesRenderer(), "effect" to EffectRenderer(),
                        "image" to ImageRenderer(), "mesh" to MeshRenderer(), "mesh-instance" to MeshInstanceRenderer(),
                        "scene" to SceneRenderer(), "subtitle" to SubtitleRenderer(), "svg-3d" to svg3d,
                        "svg-path-3d" to svg3d, "text" to TextRenderer(), "wireframe" to WireframeRenderer()
                    )
                }
                single { LayerWatcherService() }
                // The controller gets the Vorbis channel opened above, and its position drives
                // demo time.
                single { DemoController(channel) }
                single { TargetManager() }
                single { BufferManager() }
                single { LayerRenderer() }
                single { ObjectViewFactory() }
                single { UIRenderer() }
            })
        }.koin

        val demoController = koin.get<DemoController>()
        demoController.setupInteractions(program)
        val layerWatcherService = koin.get<LayerWatcherService>()
        // The arrow keys step the cue point to the next or previous object start of any layer. A
        // layer that fails to load is shown like a render error, and the keys then do nothing.
        fun objectTimes() = try {
            // Times are recomputed on every key press, so layer edits count at once; objects
            // without a time are dropped and the rest sorted ascending.
            layerWatcherService.layers.flatMap { layer -> layer.objects.mapNotNull { it.time } }.sorted()
        } catch (e: Throwable) {
            demoController.error(e)
            emptyList()
        }
        // With times [1.0, 4.0, 7.5] and t = 4.0, next gives 7.5 and previous gives 1.0, since
        // both comparisons are strict; past either end the result is -1.0.
        demoController.nextLayerObjectTime = { t -> objectTimes().firstOrNull { it > t } ?: -1.0 }
        demoController.previousLayerObjectTime = { t -> objectTimes().lastOrNull { it < t } ?: -1.0 }

        val layerRenderer = koin.get<LayerRenderer>()
        val targetManager = koin.get<TargetManager>()
        // PostRenderer reads names through the same lookup as layers, so post functions see both
        // datasets and layer environments.
        val postRenderer = PostRenderer(koin.get(named("selector-context")))
        val uiRenderer = koin.get<UIRenderer>()
        // Called once, after all wiring and before the per-frame block is registered.
        demoController.resume()

        extend {
            // With the audio at 12 s and timeScale 2.0, layers and post see time 24.0.
            val time = demoController.position() * demo.timeScale
            // After an error nothing is rendered until a layer file changes, which clears it; the
            // audio stays paused until SPACE.
            if (!demoController.inError) {
                try {
                    // Clearing comes first, so each frame starts from cleared targets; post runs
                    // after resolveTargets so it reads the resolved "layer" target.
                    targetManager.clearTargets()
                    layerRenderer.renderLayers(time)
                    targetManager.resolveTargets()
                    postRenderer.renderPost(time, targetManager.resolveTarget("layer"))
                } catch (e: Throwable) {
                    // The time is logged with the exception so a failing moment can be found on
                    // the timeline.
                    logger.error(e) { "at $time: ${e.message}" }
                    demoController.error(e)
                }
            }
            // Drawn whether or not rendering ran this frame.
            drawer.image(targetManager.resolveTarget("output"))
            if (demoController.enableUI) {
                // The timeline reads every layer, so a layer that fails to load fails here too.
                try {
                    uiRenderer.renderUI(time)
                } catch (e: Throwable) {
                    demoController.error(e)
                }
            }
            // Drawn last, so the message sits above both the output and the UI.
            demoController.error?.let {
                drawer.fill = ColorRGBa.RED
                drawer.text("${it.message}", 20.0, 40.0)
            }
        }
    }
}
