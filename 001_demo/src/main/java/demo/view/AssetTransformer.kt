/*
 * Caches transformer output per key on top of a string-keyed asset watcher.
 */
package demo.view

import org.pelvilin.events.Event

class AssetTransformer<K : AssetKey, AT, TT>(val loader: AssetWatcher<String, AT>, val transformer: (AT, K) -> TT) :
    AssetWatcher<K, TT> {

    private val assets = mutableMapOf<K, TT>()

    override val onAssetChanged = Event<String>()

    init {
        // A changed path evicts every cached key with that path, so the next get rebuilds it from
        // the fresh asset, and then the event is forwarded.
        loader.onAssetChanged.listen { path ->
            assets.keys.removeIf { it.path == path }
            onAssetChanged.trigger(path)
        }
    }
    override fun get(key: K): TT {
        return assets.getOrPut(key) {
            val asset = loader[key.path]
            transformer(asset, key)
        }
    }
}
