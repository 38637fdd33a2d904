/*
 * Creates a watcher for each .conf file in the demo's layers directory and triggers layerChanged
 * when any of them reports a change. The injected dependencies are read during init, so Koin must
 * be able to provide them when the service is constructed.
 */
@file:JvmName("LayerWatcherServiceKt")

package demo.services

import demo.model.Demo
import demo.model.Layer
import filewatcher.watch
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import org.pelvilin.Program
import org.pelvilin.events.Event

private val logger = KotlinLogging.logger {}

/**
 * Watches layers for changes
 */
class LayerWatcherService : KoinComponent {
    val program: Program by inject()
    val demo: Demo by inject()
    val selectorContext: (String) -> Any? by inject(named("selector-context"))

    class LayerChangeEvent
    val layerChanged = Event<LayerChangeEvent>()

    val layerWatchers: List<() -> Layer>
    /**
     * Invokes every watcher on each access rather than caching the results.
     */
    val layers get() = layerWatchers.map { it() }

    init {
        // Skips subdirectories and files without the .conf extension; the !! throws if the layers
        // directory is missing or cannot be read.
        val configFiles = File(demo.dataBase, "layers").listFiles { f -> f.isFile && f.extension == "conf" }!!
        layerWatchers = configFiles.map { file ->
            val watcher = Layer.watch(program, demo, selectorContext, file)
            watcher.watch { layerChanged.trigger(LayerChangeEvent()) }
            watcher
        }
    }
}
