package demo.view

/**
 * A map that computes each value on first [get] and caches it in [values]. The computer runs with
 * the map as receiver, so it may look up other keys (re-entrant) or drop cached entries.
 */
class LazyMap<K, V>(val computer: LazyMap<K, V>.(K) -> V) {
    val values = mutableMapOf<K, V>()

    operator fun get(key: K): V = values.getOrPut(key) { computer(key) }
}
