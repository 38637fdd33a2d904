/*
 * Tests the player end to end through Player. Each test starts main on a fresh copy of the
 * tutorial data, sometimes after editing or adding conf files. It then drives frames, key and
 * mouse events or services taken from Koin, and checks the trace lines or state left behind. Many
 * checks compare where a call prefix first appears in a frame's trace, so they depend on the order
 * of drawing calls.
 */
package demo

import demo.services.LayerWatcherService
import demo.view.BufferManager
import demo.view.ObjectWidget
import demo.view.TargetManager
import demo.view.UIRenderer
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.pelvilin.CharacterEvent
import org.pelvilin.KEY_ARROW_DOWN
import org.pelvilin.KEY_ARROW_LEFT
import org.pelvilin.KEY_ARROW_RIGHT
import org.pelvilin.KEY_ARROW_UP
import org.pelvilin.KEY_HOME
import org.pelvilin.KEY_SPACEBAR
import org.pelvilin.KEY_TAB
import org.pelvilin.KeyEvent
import org.pelvilin.KeyEventType
import org.pelvilin.KeyModifier
import org.pelvilin.MouseButton
import org.pelvilin.MouseEvent
import org.pelvilin.MouseEventType
import org.pelvilin.draw.BufferPrimitiveType
import org.pelvilin.math.Vector2

/** The player as main starts it, on the shipped tutorial data (objects start at 0, 2 and 5). */
class PlayerTest {
    /**
     * Player's init calls stopKoin before main, and this call after each test also leaves no
     * global context behind between tests.
     */
    @AfterEach
    fun stop() = stopKoin()

    /**
     * Names the layer target l, so the first test can find "[l]" in the isolatedWithTarget trace
     * line that wraps the layer drawing.
     */
    private val namedTargets = "targets { layer { names = [l] }, output { names = [o] } }"

    /**
     * Returns -1 when no line starts with the call, so an index of 0 or more means the call was
     * drawn.
     */
    private fun List<String>.drawn(call: String) = indexOfFirst { it.startsWith(call) }
    /**
     * Keeps only the trace lines before the ColorCorrection filter, so text or image calls made
     * from that filter on are not counted as layer objects.
     */
    private fun List<String>.layerPart() = takeWhile { !it.startsWith("filter ColorCorrection") }

    @Test
    fun `active objects are drawn into their target in z order`() {
        val p = Player { File(it, "post/targets.conf").writeText(namedTargets) }
        val calls = listOf("text(", "image(", "paths(", "circles(")
        // title 0..10, image 2..10, wireframe and circles (z-index 1) 2..22, blur 5..15
        for ((time, active) in listOf(1.0 to "1000", 3.0 to "1111", 12.0 to "0011")) {
            val t = p.frame(time).layerPart()
            // One digit per entry of calls, in list order. At 12.0 the title and image ended at
            // 10, while wireframe and circles last until 22, giving "0011".
            assertEquals(active, calls.joinToString("") { if (t.drawn(it) >= 0) "1" else "0" }, "at $time")
            // Blur runs 5..15, so of the times 1, 3 and 12 only 12 shows BoxBlur.
            assertEquals(time == 12.0, t.drawn("filter BoxBlur") >= 0)
        }
        val t = p.frame(3.0).layerPart()
        val order = calls.map { t.drawn(it) }
        // At 3.0 all four calls are drawn, and a sorted index list means text comes before image,
        // then paths, then circles.
        assertEquals(order.sorted(), order)
        // The last target switch before the first drawn object must name the layer target l.
        assertContains(t.take(order[0]).last { it.startsWith("isolatedWithTarget") }, "[l]")
    }

    @Test
    fun `the layer camera and an active camera object set projection and view`() {
        val p = Player {
            layer(it, "0500-camera", """
                camera { type = perspective, fcurves { fov = "M90", z = "M10" } }
                objects = [ { type = camera, camera-type = ortho, time = 4, duration = 2, fcurves { magnitude = "M100", x = "M5" } } ]
            """)
        }
        val layerRenderer = p.koin.get<demo.view.LayerRenderer>()
        val layer = p.koin.get<LayerWatcherService>().layers.first { it.sourceFile!!.name == "0500-camera.conf" }
        val view = layerRenderer.layerViews[layer]
        val drawer = p.program.drawer
        var projection = drawer.projection
        var viewMatrix = drawer.view
        // Camera setup runs inside isolated and the matrices are copied out, so the shared drawer
        // keeps its own projection and view.
        drawer.isolated {
            view.setupCameraTransforms(drawer, 1.0, view.objectTransforms(1.0))
            projection = drawer.projection; viewMatrix = drawer.view
        }
        // fov 90: 1 / tan(45°) = 1; the view moves the world by -z
        assertEquals(1.0, projection.c1r1, 1e-9)
        // c3r2 is the z translation of the view, so a camera at z 10 gives -10.
        assertEquals(-10.0, viewMatrix.c3r2, 1e-9)
        drawer.isolated {
            view.setupCameraTransforms(drawer, 5.0, view.objectTransforms(5.0))
            projection = drawer.projection; viewMatrix = drawer.view
        }
        // magnitude 100 high; the view is the inverse of the camera object's placement
        assertEquals(2.0 / 100.0, projection.c1r1, 1e-9)
        // The camera object sits at x 5, so its inverse moves the world by -5.
        assertEquals(-5.0, viewMatrix.c3r0, 1e-9)
    }

    @Test
    fun `targets are made from targets conf, resolved from dirty multisampled targets and cleared`() {
        val p = Player {
            File(it, "post/targets.conf").writeText("""targets {
                layer { names = [l] }, output { names = [o] }
                ms { names = [a, b], samples = 4, depth = depth-stencil, resolveTo = flat }
                flat { names = [a, b], clearColor = [null] } }""")
        }
        val targets = p.koin.get<TargetManager>()
        // The expected list is alphabetical by name, not the order the targets are written in the
        // file.
        assertEquals(listOf("flat", "layer", "ms", "output"), targets.targetOrder())
        targets.useTarget("ms")
        lateinit var resolved: org.pelvilin.draw.ColorBuffer
        // The second resolve must not copy again, so only one copyTo( line is expected.
        val copies = trace { resolved = targets.resolveTarget("ms:b"); targets.resolveTarget("ms:b") }
        assertSame(targets.colorBuffers["flat:b"], resolved)
        assertEquals(1, copies.count { it.startsWith("copyTo(") })
        val cleared = trace { targets.clearTargets() }
        // layer, output and both attachments of ms; flat keeps its contents; only ms has depth
        assertEquals(4, cleared.count { it.startsWith("clearColor(") })
        assertEquals(1, cleared.count { it.startsWith("clearDepth(") })
    }

    @Test
    fun `post effects run in pipeline order and effects take functions and overrides`() {
        val p = Player {
            // Adds a functions block with gamma = "x + 1" to the existing saturation entry of
            // post.conf.
            File(it, "post/post.conf").writeText(File(it, "post/post.conf").readText().replace("saturation = \"M1.2\" }", "saturation = \"M1.2\" }, functions { gamma = \"x + 1\" }"))
            layer(it, "0600-fx", """
                effects { soft { effect = "box-blur", inputs = [layer], outputs = [layer], functions { gain = "x * 2" } } }
                objects = [
                  { type = effect, effect = soft, time = 0, duration = 10 }
                  { type = effect-parameters, effect = soft, time = 1, duration = 5, fcurves { window = "M3" } }
                ]
            """)
        }
        val t = p.frame(2.0)
        val blur = t.first { it.startsWith("filter BoxBlur") }
        // The effect-parameters object (time 1, duration 5) is active at 2.0 and sets window to 3.
        assertContains(blur, "window=3")
        assertContains(blur, "gain=4.0")
        val correction = t.drawn("filter ColorCorrection")
        // ColorCorrection must run, and before GaussianBloom.
        assertTrue(correction in 0 until t.drawn("filter GaussianBloom"))
        assertContains(t[correction], "gamma=3.0")
        assertContains(t[correction], "saturation=1.2")
    }

    @Test
    fun `a changed layer file is reloaded, clears the error and seeks to the cue point`() {
        val p = Player()
        // frame(1.0) pauses the audio at 1.0 before the cue point is set to 4.
        p.frame(1.0)
        var changes = 0
        p.koin.get<LayerWatcherService>().layerChanged.listen { changes++ }
        p.controller.cuePoint = 4.0
        p.controller.error(RuntimeException("broken"))
        val file = "layers/0200-intro.conf"
        p.write(file, File(p.folder, file).readText().replace("Tutorial", "Changed"))
        // One frame after the write is enough to see the reload: exactly one change event, the
        // error cleared, the position moved to the cue point 4.0 and the new title text drawn.
        val t = p.frame()
        assertEquals(1, changes)
        assertFalse(p.controller.inError)
        assertEquals(4.0, p.controller.position())
        assertTrue(t.any { it.startsWith("text(\"Changed\"") })
    }

    @Test
    fun `keys and mouse steer the audio and the cue point`() {
        val p = Player()
        val c = p.controller
        val channel = c.channel
        val keyboard = p.program.keyboard
        // The helpers trigger keyboard and mouse events directly, without a window; clicks are at
        // y 10.
        fun key(code: Int) = keyboard.keyDown.trigger(KeyEvent(KeyEventType.KEY_DOWN, code, "", emptySet()))
        fun type(char: Char) = keyboard.character.trigger(CharacterEvent(char, emptySet()))
        fun click(x: Double, vararg modifiers: KeyModifier) = p.program.mouse.buttonDown.trigger(
            MouseEvent(Vector2(x, 10.0), Vector2(0.0, 0.0), Vector2(0.0, 0.0), MouseEventType.BUTTON_DOWN, MouseButton.LEFT, modifiers.toSet())
        )
        channel.pause()
        key(KEY_SPACEBAR)
        assertFalse(channel.paused)
        key(KEY_SPACEBAR)
        assertTrue(channel.paused)
        type('q')
        // q halves pitch from 1 to 0.5, and two w presses double it to 1 and then 2.
        assertEquals(0.5, channel.pitch)
        type('w'); type('w')
        assertEquals(2.0, channel.pitch)
        type('m')
        assertEquals(0.0, channel.volume)
        channel.position = 3.0
        key(KEY_ARROW_DOWN)
        // Arrow down sets the cue point to the current position 3.
        assertEquals(3.0, c.cuePoint)
        key(KEY_ARROW_RIGHT)
        // Arrow right moves the cue point from 3 to 5 and seeks there; arrow left then gives 2.
        assertEquals(5.0 to 5.0, c.cuePoint to channel.position)
        key(KEY_ARROW_LEFT)
        assertEquals(2.0 to 2.0, c.cuePoint to channel.position)
        channel.position = 9.0
        key(KEY_ARROW_UP)
        // Arrow up seeks back to the cue point 2 from 9.
        assertEquals(2.0, channel.position)
        key(KEY_HOME)
        assertEquals(0.0, channel.position)
        // 1280 wide, 30 s long: x = 200 + t * 1070 / 30
        click(200 + 6 * 1070 / 30.0)
        assertEquals(6.0 to 2.0, channel.position to c.cuePoint)
        // A shift click seeks to 12 and also sets the cue point there.
        click(200 + 12 * 1070 / 30.0, KeyModifier.SHIFT)
        assertEquals(12.0 to 12.0, channel.position to c.cuePoint)
        // An alt click leaves the position at 12.
        click(300.0, KeyModifier.ALT)
        assertEquals(12.0, channel.position)
        key(KEY_TAB)
        assertTrue(c.enableUI)
    }

    @Test
    fun `the timeline shows a bar per timed object and a labelled row per layer`() {
        val p = Player()
        p.controller.enableUI = true
        p.koin.get<UIRenderer>().showFCurves = true
        val t = p.frame(3.0)
        assertFalse(p.controller.inError)
        // Takes the trace from the last image( call on as the UI part of the frame.
        val ui = t.drop(t.indexOfLast { it.startsWith("image(") })
        // text, image, wireframe, circles and blur have times and durations
        assertTrue("rectangles(batch of 5)" in ui)
        for (label in listOf("0200-intro", "0300-points")) {
            // Each layer name is drawn twice in the timeline.
            assertEquals(2, ui.count { it.startsWith("text(\"$label\"") })
        }
        assertTrue(ui.any { it.startsWith("text(\"3.000 / 3.000s\"") })
        // f-curves of the active objects; the untimed objects of 0300-points are skipped
        assertTrue(ui.any { it.startsWith("contours(") })
        // the object widget lists the active timed objects, one row each
        val rows = trace { ObjectWidget().renderUI(3.0) }
        // At 3.0 text, image, wireframe and circles are active but blur (5..15) is not, giving
        // four rows.
        assertEquals(4, rows.count { it.startsWith("rectangle(") })
    }

    @Test
    fun `a failing object pauses the demo and shows the error until a layer is fixed`() {
        val p = Player {
            // nosuch(x) is an unknown function, so rendering this circles object fails.
            layer(it, "0900-broken", """objects = [ { type = circles, time = 0, duration = 10, functions { positions = "nosuch(x)", radii = "[1]" } } ]""")
        }
        // Both checks hold right after startup, before any frame is asked for.
        assertTrue(p.controller.inError)
        assertTrue(p.controller.channel.paused)
        val t = p.frame()
        // While in error no layer drawing happens; only the error text showing the failing
        // expression is drawn.
        assertFalse(t.any { it.startsWith("isolatedWithTarget") })
        assertTrue(t.any { it.startsWith("text(") && "nosuch(x)" in it })
        // Replacing the broken layer with an empty object list brings drawing back on the next
        // frame.
        p.write("layers/0900-broken.conf", "objects = []")
        assertTrue(p.frame().any { it.startsWith("isolatedWithTarget") })
        assertFalse(p.controller.inError)
    }

    @Test
    fun `a layer file that fails to load pauses the demo like a render error, with the timeline on`() {
        val p = Player()
        p.controller.enableUI = true
        val file = "layers/0200-intro.conf"
        val text = File(p.folder, file).readText()
        // The unclosed list makes this layer fail to load.
        p.write(file, "objects = [")
        val t = p.frame()
        assertTrue(p.controller.inError)
        assertTrue(p.controller.channel.paused)
        assertTrue(t.any { it.startsWith("text(") && "error while loading" in it })
        // A key press arrives while in error, before the file is restored; the restored file must
        // still bring drawing back.
        p.program.keyboard.keyDown.trigger(KeyEvent(KeyEventType.KEY_DOWN, KEY_ARROW_RIGHT, "", emptySet()))
        p.write(file, text)
        assertTrue(p.frame().any { it.startsWith("isolatedWithTarget") })
        assertFalse(p.controller.inError)
    }

    @Test
    fun `json and cbor datasets feed selectors, whole numbers as doubles, booleans and null as they are`() {
        val p = Player {
            File(it, "datasets").mkdirs()
            File(it, "datasets/cues.json").writeText("""{ "times": [1, 4, 9], "loop": true, "none": null }""")
            File(it, "datasets/more.json").writeText("""{ "times": [1] }""")
            File(it, "datasets/more.cbor").writeBytes(com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper().writeValueAsBytes(mapOf("times" to listOf(12, 13))))
            layer(it, "0700-data", """objects = [
                { type = circles, selector { from = "cues.times", time = "frame", duration = "1" } }
                { type = circles, selector { from = "more.times", time = "frame", duration = "1" } } ]""")
        }
        val layer = p.koin.get<LayerWatcherService>().layers.first { it.sourceFile!!.name == "0700-data.conf" }
        // Each selected value becomes one object whose time is that value, with whole numbers as
        // doubles. "more.times" gives 12 and 13 from more.cbor, not the 1 in more.json.
        assertEquals(listOf(1.0, 4.0, 9.0, 12.0, 13.0), layer.objects.map { it.time })
        // The selector context maps a dataset name to a lookup function for its keys.
        val cues = p.koin.get<(String) -> Any?>(named("selector-context"))("cues") as (String) -> Any?
        assertEquals(listOf(true, null), listOf(cues("loop"), cues("none")))
    }

    @Test
    fun `compute buffers are built from compute buffers conf`() {
        val p = Player {
            File(it, "compute").mkdirs()
            File(it, "compute/buffers.conf").writeText("""
                formats { particle { fields = [ { name = position, type = vec4, arraySize = 1 }, { name = ids, type = ivec4, arraySize = 1 },
                    { name = age, type = float, arraySize = 4 }, { name = count, type = int, arraySize = 1 } ] } }
                buffers { particles { format = particle } }""")
        }
        val buffers = p.koin.get<BufferManager>()
        val format = buffers.buffers["particles"].format
        // The buffer uses the same format instance that is registered under "particle".
        assertSame(buffers.formats["particle"], format)
        assertEquals(
            listOf(BufferPrimitiveType.VECTOR4_FLOAT32, BufferPrimitiveType.VECTOR4_INT32, BufferPrimitiveType.FLOAT32, BufferPrimitiveType.INT32),
            format.elements.map { (it as org.pelvilin.draw.ShaderStoragePrimitive).type }
        )
        // Array sizes are kept per field, so age holds 4 floats.
        assertEquals(listOf(1, 1, 4, 1), format.elements.map { it.arraySize })
    }
}
