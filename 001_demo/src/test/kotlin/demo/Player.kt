package demo

import demo.view.DemoController
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.io.path.createTempDirectory
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.pelvilin.Program

/**
 * Runs the player's main for one frame on a copy of demos/tutorial that [edit] may change first;
 * then runs frames on demand and gives their trace lines.
 */
class Player(edit: (File) -> Unit = {}) {
    val folder: File = createTempDirectory("tutorial").toFile().also {
        File("demos/tutorial").copyRecursively(it, overwrite = true)
        edit(it)
    }
    val koin: Koin

    init {
        stopKoin()
        System.setProperty("stubs.frames", "1")
        System.setProperty("stubs.trace", "true")
        System.setIn(ByteArrayInputStream(ByteArray(0)))
        main(arrayOf(folder.path))
        koin = GlobalContext.get()
    }

    val program: Program get() = koin.get()
    val controller: DemoController get() = koin.get()

    /** One frame; with [time], the audio is paused at that position first. */
    fun frame(time: Double? = null): List<String> {
        if (time != null) {
            controller.channel.pause()
            controller.channel.position = time
        }
        return trace { program.extensions.toList().forEach { it.beforeDraw(program.drawer, program) } }
    }

    /** Rewrites a file of the copy with a later modification time, so its watcher reloads it. */
    fun write(path: String, text: String) = File(folder, path).let {
        val before = it.lastModified()
        it.writeText(text)
        it.setLastModified(before + 2000)
    }
}

/** The trace lines [block] prints. */
fun trace(block: () -> Unit): List<String> {
    val out = ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(PrintStream(out, true))
    try {
        block()
    } finally {
        System.setOut(stdout)
    }
    return out.toString().lines().filter { it.startsWith("[trace] ") }.map { it.removePrefix("[trace] ") }
}

fun layer(folder: File, name: String, text: String) = File(folder, "layers/$name.conf").writeText(text)
