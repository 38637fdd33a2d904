// Stand-in for the framework's application and window: runs the program and its frames (about 60 a second) without a window; input comes from stdin.
package org.pelvilin

import org.pelvilin.draw.Drawer
import org.pelvilin.draw.RenderTarget
import org.pelvilin.draw.StubTrace
import org.pelvilin.openal.AudioSystem
import java.util.concurrent.ConcurrentLinkedQueue

class Configuration {
    var width = 640
    var height = 480
    var title = "program"
}

class Application(val configuration: Configuration) {
    @Volatile
    var exitRequested = false
        private set

    fun exit() {
        exitRequested = true
    }
}

class ApplicationBuilder {
    val configuration = Configuration()
    internal var programBody: (Program.() -> Unit)? = null

    fun configure(init: Configuration.() -> Unit) {
        configuration.init()
    }

    fun program(init: Program.() -> Unit) {
        programBody = init
    }
}

/** Runs the program body, then frames until `quit` on stdin, [Application.exit], or `-Dstubs.frames=N` frames. */
fun application(build: ApplicationBuilder.() -> Unit) {
    val builder = ApplicationBuilder().apply(build)
    val app = Application(builder.configuration)
    val program = Program()
    program.application = app
    program.width = app.configuration.width
    program.height = app.configuration.height
    RenderTarget.windowSize(program.width, program.height)
    program.drawer.resize(program.width, program.height)
    StdinInput.start()
    try {
        builder.programBody?.invoke(program)
        val frameLimit = System.getProperty("stubs.frames")?.toIntOrNull()
        val frameNanos = 1_000_000_000L / 60
        var next = System.nanoTime()
        while (!app.exitRequested && (frameLimit == null || program.frameCount < frameLimit)) {
            StdinInput.deliver(program)
            if (app.exitRequested) break
            StubTrace.log { "frame ${program.frameCount} seconds=${program.seconds}" }
            program.runFrame()
            program.frameCount++
            next += frameNanos
            val wait = next - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt()) else next = System.nanoTime()
        }
        for (e in program.extensions) e.shutdown(program)
    } finally {
        AudioSystem.stopAll()
    }
}

interface Extension {
    var enabled: Boolean
    fun setup(program: Program) {}
    fun beforeDraw(drawer: Drawer, program: Program) {}
    fun afterDraw(drawer: Drawer, program: Program) {}
    fun shutdown(program: Program) {}
}

private class FunctionExtension(val userDraw: Program.() -> Unit) : Extension {
    override var enabled = true
    override fun beforeDraw(drawer: Drawer, program: Program) = program.userDraw()
}

open class Program {
    lateinit var application: Application
    val drawer = Drawer()
    var width = 0
    var height = 0

    /** Frames run so far; the current frame's number while drawing. */
    var frameCount = 0
        internal set

    /** Frame-based clock: frameCount / 60. */
    val seconds: Double
        get() = frameCount / 60.0

    val mouse = MouseEvents()
    val keyboard = KeyEvents()
    val extensions = mutableListOf<Extension>()

    fun <T : Extension> extend(extension: T, configure: T.() -> Unit = {}): T {
        extensions.add(extension)
        extension.configure()
        extension.setup(this)
        return extension
    }

    fun extend(userDraw: Program.() -> Unit) {
        extensions.add(FunctionExtension(userDraw))
    }

    internal fun runFrame() {
        drawer.reset()
        for (e in extensions.toList()) if (e.enabled) e.beforeDraw(drawer, this)
        for (e in extensions.reversed()) if (e.enabled) e.afterDraw(drawer, this)
    }
}

/** Reads input lines from stdin on a daemon thread; they are delivered at the next frame. */
internal object StdinInput {
    private val lines = ConcurrentLinkedQueue<String>()
    private var started = false

    fun start() {
        if (started) return
        started = true
        Thread {
            val reader = System.`in`.bufferedReader()
            while (true) {
                val line = try { reader.readLine() } catch (e: Exception) { null } ?: break
                lines.add(line)
            }
        }.apply { isDaemon = true; name = "stubs-stdin" }.start()
    }

    fun deliver(program: Program) {
        while (true) {
            val line = lines.poll() ?: return
            val parts = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (parts.isEmpty()) continue
            val mods = parts.drop(1).mapNotNull {
                when (it) {
                    "shift" -> KeyModifier.SHIFT
                    "alt" -> KeyModifier.ALT
                    "ctrl" -> KeyModifier.CTRL
                    else -> null
                }
            }.toSet()
            when (parts[0]) {
                "quit" -> { program.application.exit(); return }
                "key" -> keyCode(parts.getOrNull(1))?.let { (code, name) ->
                    program.keyboard.keyDown.trigger(KeyEvent(KeyEventType.KEY_DOWN, code, name, mods))
                    // a typed letter also gives its character, as a window does
                    if (name.length == 1) {
                        val c = if (KeyModifier.SHIFT in mods) name[0].uppercaseChar() else name[0]
                        program.keyboard.character.trigger(CharacterEvent(c, mods))
                    }
                    program.keyboard.keyUp.trigger(KeyEvent(KeyEventType.KEY_UP, code, name, mods))
                }
                "repeat" -> keyCode(parts.getOrNull(1))?.let { (code, name) ->
                    program.keyboard.keyRepeat.trigger(KeyEvent(KeyEventType.KEY_REPEAT, code, name, mods))
                }
                "char" -> parts.getOrNull(1)?.firstOrNull()?.let {
                    program.keyboard.character.trigger(CharacterEvent(it, emptySet()))
                }
                "click", "drag", "move" -> {
                    val x = parts.getOrNull(1)?.toDoubleOrNull()
                    val y = parts.getOrNull(2)?.toDoubleOrNull()
                    if (x == null || y == null) {
                        System.err.println("stubs: bad input line '$line'")
                    } else {
                        program.mouse.input(parts[0], x, y, parts.drop(3).mapNotNull {
                            when (it) {
                                "shift" -> KeyModifier.SHIFT
                                "alt" -> KeyModifier.ALT
                                "ctrl" -> KeyModifier.CTRL
                                else -> null
                            }
                        }.toSet())
                    }
                }
                else -> System.err.println("stubs: unknown input line '$line'")
            }
        }
    }

    private fun keyCode(name: String?): Pair<Int, String>? = when {
        name == null -> null
        name == "tab" -> KEY_TAB to name
        name == "space" -> KEY_SPACEBAR to name
        name == "home" -> KEY_HOME to name
        name == "arrow-left" -> KEY_ARROW_LEFT to name
        name == "arrow-right" -> KEY_ARROW_RIGHT to name
        name == "arrow-up" -> KEY_ARROW_UP to name
        name == "arrow-down" -> KEY_ARROW_DOWN to name
        name.length == 1 && name[0].isLetter() -> name[0].uppercaseChar().code to name.lowercase()
        else -> { System.err.println("stubs: unknown key '$name'"); null }
    }
}
