/*
 * Tests loading, saving and resolving layer files against a Demo whose data base is a fresh
 * temporary directory. Each test writes HOCON text to its own file and loads it with
 * Layer.loadFromHocon. For most tests, `resolved` then calls resolve with the demo and a selector
 * context function. Resolving is checked for several things: cascading of layer defaults and
 * prototypes, asset glob expansion, the expansion of times, repetitions and selectors into several
 * objects, and brace expressions inside ids.
 */
package demo.model

import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class LayerTest {
    /**
     * JUnit 5 makes a new instance per test method by default, so each test writes into its own
     * temporary directory.
     */
    private val dir: File = Files.createTempDirectory("layer-test").toFile()
    /**
     * The glob test places its assets under dir/assets, which is where a demo with this dataBase
     * looks for them.
     */
    private val demo = Demo(duration = 10.0, music = "music.ogg", dataBase = dir)

    /**
     * The random UUID in the file name keeps several layers written in one test from overwriting
     * each other.
     */
    private fun layer(text: String): Layer =
        Layer.loadFromHocon(File(dir, "layer-${UUID.randomUUID()}.conf").apply { writeText(text) })

    /**
     * The context function answers selector lookups by name; the default returns null for every
     * name.
     */
    private fun resolved(text: String, context: (String) -> Any? = { null }) = layer(text).resolve(demo, context)

    /**
     * Sets every object and prototype uuid to one fixed value, so two loads of the same text can
     * be compared for equality without their uuids.
     */
    private fun Layer.plain() = copy(
        objects = objects.map { it.copy(uuid = UUID(0, 0)) },
        prototypes = prototypes.mapValues { it.value.copy(uuid = UUID(0, 0)) },
    )

    @Test
    fun `a layer file survives saving and loading again`() {
        // The text touches every section a layer file can hold, plus an object with most optional
        // fields set, so the round trip runs through each of their readers and writers.
        val first = layer(
            """
            id = intro, time = 2, z-index = 3, target = main
            fcurves { time = "M0 L1 1" }
            camera { type = perspective, fcurves { fov = "M60" } }
            effects { blur { effect = box-blur, inputs = [main], outputs = [out] } }
            paints { p { paint-style = flat, depth-write = true, inputs { image = [a.png] } } }
            fonts { f { name = "fonts/a.ttf", size = 20 } }
            prototypes { "*" { type = circles, attributes { stroke-weight = asset } } }
            objects = [
              { id = "a", parent-id = "b", times = [0, 1], camera-type = ortho, text-align = left,
                paint-overrides { depth-test = false }, list-constants { l = [1, 2] },
                repetitions { count = 2, offset = "M0 L1 1" }, instances { count = 4 },
                selector { from = "items", time = "frame" } }
            ]
            """
        )
        val file = File(dir, "saved.conf")
        Layer.saveToHocon(first, file)
        val second = Layer.loadFromHocon(file)
        // Comparing the plain copies shows that every field except the uuids survives being
        // written and read again.
        assertEquals(first.plain(), second.plain())
        assertEquals(3, second.zIndex)
        // No duration is given in the text, so the default Double.MAX_VALUE is what gets written
        // and read back.
        assertEquals(Double.MAX_VALUE, second.duration)
        // Enum values are written in lower case in HOCON, for example perspective and left, and
        // are read as the upper-case constants.
        assertEquals(Layer.Camera.CameraType.PERSPECTIVE, second.camera.type)
        assertEquals(Layer.Object.TextAlign.LEFT, second.objects[0].textAlign)
        assertEquals("b", second.objects[0].parentId)
    }

    @Test
    fun `loading a missing layer file fails with its path`() {
        val e = assertFailsWith<IllegalArgumentException> { Layer.loadFromHocon(File(dir, "none.conf")) }
        // The error message names the missing file, so a bad path in a layer list can be traced.
        assertTrue("none.conf" in e.message!!)
    }

    @Test
    fun `objects cascade over layer defaults, the star prototype and named prototypes`() {
        // Cascade order, checked below: the layer target, then the "*" prototype for every object,
        // then each prototype named in the space-separated prototype string, then the object's own
        // fields. "missing" names no prototype and adds nothing. "unused" is applied to no object,
        // so no object gets type never.
        val layer = resolved(
            """
            target = main
            prototypes {
              "*" { type = circles, fcurves { a = "M1" }, constants { k = 1 } }
              big { fcurves { a = "M2", b = "M3" }, paint = p, attributes { fill = asset } }
              unused { type = never }
            }
            objects = [ { prototype = "big missing", fcurves { b = "M4" }, assets = [x.png] }, {} ]
            """
        )
        val (o, bare) = layer.objects
        assertEquals("main", o.target)
        assertEquals("circles", o.type)
        // Curve a comes from big (M2), which replaces the star prototype's M1; b comes from the
        // object's own M4, which replaces big's M3.
        assertEquals(mapOf("a" to "M2", "b" to "M4"), o.fcurves)
        assertEquals("p", o.paint)
        assertEquals(1.0, o.constants["k"])
        assertEquals(Layer.Object.Attributes.AttributeSource.asset, o.attributes.fill)
        // Stroke is set nowhere in the cascade, so it keeps the default source user; fill is asset
        // because big sets it.
        assertEquals(Layer.Object.Attributes.AttributeSource.user, o.attributes.stroke)
        assertEquals(Layer.Object.TextAlign.CENTER, o.textAlign)
        assertEquals(listOf("x.png"), o.assets)
        // An object that gives no assets gets this placeholder entry rather than an empty list.
        assertEquals(listOf("asset-not-specified"), bare.assets)
        // Each resolved object refers back to the very layer instance that resolve returned.
        assertTrue(layer.objects.all { it.layer === layer })
        // The layer hash is not the plain data-class hash of its fields: a field-equal copy gives
        // a different value.
        assertNotEquals(layer.hashCode(), layer.copy().hashCode())
    }

    @Test
    fun `asset globs expand to the sorted files of one folder, extension case ignored`() {
        // The folder holds two PNGs that differ in the case of their extension, a text file and a
        // PNG in a subfolder.
        File(dir, "assets/img/sub").mkdirs()
        listOf("b.PNG", "a.png", "c.txt", "sub/d.png").forEach { File(dir, "assets/img/$it").writeText("") }
        val o = resolved("""objects = [ { assets = ["img/*.png", "y.jpg", "none/*.png"] } ]""").objects.single()
        assertEquals(listOf("img/a.png", "img/b.PNG", "y.jpg"), o.assets)
    }

    @Test
    fun `times give one object each, shifted by the layer time, with t ti tt tn`() {
        // With layer time 10, the first object's time 1 and times [0, 2, 4] give 10+1+0, 10+1+2
        // and 10+1+4. The second object's single time 3 gives 13.
        val objects = resolved(
            """
            time = 10
            objects = [ { time = 1, times = [0, 2, 4], durations = [1, 2], duration = 5 }, { times = [3] } ]
            """
        ).objects
        assertEquals(listOf(11.0, 13.0, 15.0, 13.0), objects.map { it.time })
        // The durations list covers the first two copies, the object's duration 5 covers the
        // third, and an object without any duration gets null.
        assertEquals(listOf(1.0, 2.0, 5.0, null), objects.map { it.duration })
        assertEquals(listOf(11.0, 13.0, 15.0, 13.0), objects.map { it.constants["t"] })
        assertEquals(listOf(0.0, 1.0, 2.0, 0.0), objects.map { it.constants["ti"] })
        // tt is ti / (tn - 1), giving 0, 0.5 and 1 for three copies. A single copy gets 0 rather
        // than a division by zero.
        assertEquals(listOf(0.0, 0.5, 1.0, 0.0), objects.map { it.constants["tt"] })
        assertEquals(listOf(3.0, 3.0, 3.0, 1.0), objects.map { it.constants["tn"] })
    }

    @Test
    fun `repetitions copy an object with rn ri rt, offset and speed curves`() {
        // For count 3, rt = ri / (rn - 1), which is 0, 0.5 and 1. The offset curve rises from 0 to
        // 2 over x 0..1, so the times are 1+0, 1+1 and 1+2. The speed curve goes from 1 at x 0 to
        // 3 at x 2, so it reads 1, 1.5 and 2 at these rt values.
        val objects = resolved(
            """objects = [ { time = 1, repetitions { count = 3, offset = "M0 L1 2", speed = "M1 L2 3" } } ]"""
        ).objects
        // the last copy (rt = 1) reads the offset curve's end value
        assertEquals(listOf(1.0, 2.0, 3.0), objects.map { it.time })
        assertEquals(listOf(1.0, 1.5, 2.0), objects.map { it.speed })
        assertEquals(listOf(3.0, 3.0, 3.0), objects.map { it.constants["rn"] })
        assertEquals(listOf(0.0, 1.0, 2.0), objects.map { it.constants["ri"] })
        assertEquals(listOf(0.0, 0.5, 1.0), objects.map { it.constants["rt"] })
        // a broken curve falls back to the default (offset 0)
        val fallback = resolved("""objects = [ { time = 1, repetitions { count = 2, offset = "M0 Lx" } } ]""").objects
        assertEquals(listOf(1.0, 1.0), fallback.map { it.time })
    }

    @Test
    fun `a repetition speed of zero or less is an error`() {
        // The speed curve "M0" is constantly zero, so resolve rejects it with an
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> {
            resolved("""objects = [ { repetitions { count = 2, speed = "M0" } } ]""")
        }
    }

    @Test
    fun `a selector makes one object per list entry of the context`() {
        // "items" resolves to three entries; any other name gives null.
        val context = { name: String -> if (name == "items") listOf(1.0, 2.0, 3.0) else null }
        val objects = resolved(
            """
            time = 100
            objects = [ { selector { from = "items", time = "frame * 2", type = "\"dots\"" }, type = lines } ]
            """,
            context
        ).objects
        // Time is the selector's "frame * 2" evaluated for each entry, 2, 4 and 6. Unlike times,
        // the layer time 100 is not added.
        assertEquals(listOf(2.0, 4.0, 6.0), objects.map { it.time })
        assertEquals(listOf(1.0, 2.0, 3.0), objects.map { it.frame })
        // The selector's type expression, the string literal "dots", replaces the object's own
        // type lines. The copies carry no selector, so they are not expanded a second time.
        assertTrue(objects.all { it.type == "dots" && it.selector == null })
        assertEquals(listOf(0.0, 0.5, 1.0), objects.map { it.constants["tt"] })
        assertEquals(listOf(3.0, 3.0, 3.0), objects.map { it.constants["tn"] })
        // A list of one entry gives tt 0, the same single-copy rule as for times.
        val single = resolved("""objects = [ { selector { from = "items", time = "frame" } } ]""", { listOf(5.0) })
        assertEquals(0.0, single.objects.single().constants["tt"])
    }

    @Test
    fun `expressions in braces in ids are replaced by their values`() {
        // Each repetition evaluates "{ri + 1}" with its own ri, and the Double result is printed
        // as 1.0 or 2.0. "{nope(}" does not parse, so the text error takes its place.
        val objects = resolved(
            """objects = [ { id = "dot-{ri + 1}", parent-id = "p-{nope(}", repetitions { count = 2 } } ]"""
        ).objects
        assertEquals(listOf("dot-1.0", "dot-2.0"), objects.map { it.id })
        assertEquals(listOf("p-error", "p-error"), objects.map { it.parentId })
    }
}
