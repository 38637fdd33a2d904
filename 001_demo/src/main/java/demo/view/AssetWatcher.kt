package demo.view

import org.pelvilin.events.Event

/**
 * Gives the asset for a key and announces, by path, when an asset's file changed.
 */
interface AssetWatcher<K, T> {
    val onAssetChanged: Event<String>
    operator fun get(key: K): T
}

/**
 * A key for derived assets; [path] names the file the asset comes from.
 */
interface AssetKey {
    val path: String
}
