// Stand-in for the file watcher: cached loads of a file that reload when its modification time changes.
package filewatcher

import java.io.File
import java.util.WeakHashMap
import org.pelvilin.Program

/**
 * The function [watchFile] returns: loads the file on first call, then returns the cached result until the
 * file's modification time changes, when it loads again and runs the [watch] callbacks. A failed load is
 * thrown to every caller until the next change.
 */
private class WatchedFile<T>(val file: File, val onChange: (File) -> T) : () -> T {
    private var loaded = false
    private var lastModified = 0L
    private var value: T? = null
    private var failure: Throwable? = null
    val callbacks = mutableListOf<(T) -> Unit>()

    fun pollIfLoaded() {
        if (loaded) poll()
    }

    fun poll() {
        val modified = file.lastModified()
        if (loaded && modified == lastModified) return
        val reload = loaded
        loaded = true
        lastModified = modified
        try {
            val v = onChange(file)
            value = v
            failure = null
            if (reload) callbacks.toList().forEach { it(v) }
        } catch (e: Throwable) {
            failure = e
        }
    }

    override fun invoke(): T {
        poll()
        failure?.let { throw it }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }
}

private val watchers = WeakHashMap<Program, MutableList<WatchedFile<*>>>()

/** The first watcher of a program adds a per-frame check of all its loaded watchers. */
fun <T> watchFile(program: Program, file: File, onChange: (File) -> T): () -> T {
    val list = watchers.getOrPut(program) {
        mutableListOf<WatchedFile<*>>().also { list -> program.extend { list.toList().forEach { it.pollIfLoaded() } } }
    }
    return WatchedFile(file, onChange).also { list.add(it) }
}

@JvmName("programWatchFileOf")
fun <T> Program.programWatchFile(file: File, onChange: (File) -> T): () -> T = watchFile(this, file, onChange)

fun <T> programWatchFile(program: Program, file: File, onChange: (File) -> T): () -> T = watchFile(program, file, onChange)

/** Runs [callback] with the new value each time the watched file behind this function is reloaded. */
@JvmName("watchOf")
fun <T> (() -> T).watch(callback: (T) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    (this as? WatchedFile<T>)?.callbacks?.add(callback)
}

fun <T> watch(fn: () -> T, callback: (T) -> Unit) = fn.watch(callback)
