/*
 * Hands out assets by path. The first request for a path creates one file-watching loader and
 * later requests reuse it, while onLoadNewAsset and onAssetChanged report activity.
 */
package demo.view

import filewatcher.programWatchFile
import java.io.File
import org.pelvilin.Program
import org.pelvilin.events.Event

open class AssetLoader<T>(val program: Program,
                     val assetDirectory: File,
                     val defaultAsset: T? = null,
                     val pathTransformer: (String) -> String = { it },
                     val loader: (File, String) -> T) : AssetWatcher<String, T> {

    val loaders = mutableMapOf<String, () -> T>()
    val onLoadNewAsset = Event<String>()
    val onError = Event<String>()
    override val onAssetChanged = Event<String>()

    override operator fun get(path: String): T {
        // getOrPut makes onLoadNewAsset fire only the first time a given path is requested.
        val load = loaders.getOrPut(path) {
            onLoadNewAsset.trigger(path)
            // The watched file is assetDirectory joined with the transformed path, but the events
            // and loader still receive the untransformed path.
            programWatchFile(program, File(assetDirectory, pathTransformer(path))) {
                onAssetChanged.trigger(path)
                loader(it, path)
            }
        }

        return load()
    }
}
