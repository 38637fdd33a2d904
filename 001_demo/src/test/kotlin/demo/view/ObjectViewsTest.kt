/*
 * Builds a Player with a layer file of data objects, each of which takes its input from another
 * object's output function through objectsById. The test then looks up the resolved layer through
 * LayerWatcherService and its view through LayerRenderer, both from the player's Koin. Finally it
 * calls each object view's output function and checks the results: points, reordered points,
 * paths, dashes, mesh samples, poses, a transforms buffer and glTF scenes.
 */
package demo.view

import demo.Player
import demo.layer
import demo.services.LayerWatcherService
import demo.view.objects.GltfScene
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.koin.core.context.stopKoin
import org.pelvilin.draw.VertexBuffer
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector3
import org.pelvilin.shape.Path3D

/** The output of every data object type, chained as a layer file chains them. */
class ObjectViewsTest {
    /**
     * Stops the Koin context after each test, so the next Player starts without a context left
     * over.
     */
    @AfterEach
    fun stop() = stopKoin()

    /**
     * Builds a functions block whose input expression calls the named object's output with x; the
     * triple quotes let the inner quotes stand without escapes.
     */
    private fun input(id: String) = "functions { input = \"\"\"objectsById(\"$id\").functions.output(x)\"\"\" }"

    @Test
    fun `data object types compute their outputs from their inputs`() {
        val p = Player {
            // The relative path is resolved from the working directory; the file is copied into
            // the player's data folder so the fox object can find it under assets.
            File("demos/markov-chant/assets/3d/Fox.glb").copyTo(File(it, "assets/3d/Fox.glb"))
            layer(it, "0800-data", """objects = [
                { id = pts, type = vectors-3d-from-obj, assets = ["3d/cube.obj"] }
                { id = hilbert, type = vectors-3d-hilbert-order, ${input("pts")} }
                { id = morton, type = vectors-3d-morton-order, ${input("pts")} }
                { id = path, type = vectors-3d-path-finder, ${input("hilbert")} }
                { id = two, type = static, functions { input = ${"\"\"\""}objectsById("path").functions.output(x) + objectsById("path").functions.output(x)${"\"\"\""} } }
                { id = dash, type = paths-3d-dash, ${input("two")}, fcurves { dash-width = "M0.2", dash-space = "M0.3", dash-offset = "M0.5" } }
                { id = dash0, type = paths-3d-dash, ${input("path")}, fcurves { dash-width = "M0.3", dash-space = "M0.2" } }
                { id = meshes, type = meshes-from-obj, assets = ["3d/cube.obj"] }
                { id = sampled, type = meshes-point-sampler, ${input("meshes")}, fcurves { point-count = "M10" } }
                { id = poses, type = poses-from-paths-3d, ${input("path")} }
                { id = copies, type = pose-transform, ${input("poses")}, fcurves { count = "M3" } }
                { id = buffer, type = transforms-buffer, ${input("copies")} }
                { id = once, type = static, functions { input = "[x]" } }
                { id = fox, type = scenes-from-gltf, assets = ["3d/Fox.glb"] }
                { id = posed, type = scenes-animate, functions { input = ${"\"\"\""}objectsById("fox").functions.output(x)${"\"\"\""}, animations = "[1]", times = "[0.5]" } }
            ]""")
        }
        val layer = p.koin.get<LayerWatcherService>().layers.first { it.sourceFile!!.name == "0800-data.conf" }
        val view = p.koin.get<LayerRenderer>().layerViews[layer]
        // Calls the object view's output function at x, which is 0 unless given, and treats the
        // result as a list.
        fun out(id: String, x: Double = 0.0) = view.objectViews[view.objectsById.getValue(id)].functions1.getValue("output")(x) as List<*>

        val points = out("pts")
        // The cube's OBJ file gives eight distinct vertices, and both orderings return the same
        // eight points in another order.
        assertEquals(8, points.toSet().size)
        assertTrue(points.all { it is Vector3 })
        assertEquals(points.toSet(), out("hilbert").toSet())
        assertEquals(points.toSet(), out("morton").toSet())
        val path = out("path").single() as Path3D
        // One path through the eight points, one segment per consecutive pair.
        assertEquals(7, path.segments.size)
        // each path splits at 0.25, 0.45, 0.75 and 0.95 into five pieces; every second piece of
        // each path is kept: 0..0.25, 0.45..0.75 and 0.95..1 of each
        val dashes = out("dash").map { it as Path3D }
        // "two" holds the path twice and each copy gives three dashes, so six. dashes[3] is the
        // first dash of the second copy and dashes[2] is the last dash of the first copy.
        assertEquals(6, dashes.size)
        assertEquals(path.segments.first().start, dashes[3].segments.first().start)
        assertEquals(path.segments.last().end, dashes[2].segments.last().end)
        // without an offset the first dash starts the path
        val fromStart = out("dash0").map { it as Path3D }
        // With width 0.3 and space 0.2, the dashes are 0..0.3 and 0.5..0.8 of the path.
        assertEquals(2, fromStart.size)
        assertEquals(path.segments.first().start, fromStart[0].segments.first().start)
        // point-count 10 gives ten sampled points.
        assertEquals(10, out("sampled").size)
        assertEquals(3, out("copies").filterIsInstance<Matrix44>().size)
        // The three transforms from count 3 end up as three vertices in one vertex buffer.
        assertEquals(3, (out("buffer").single() as VertexBuffer).vertexCount)
        assertEquals(listOf(0.0), out("once", 0.0))
        // The static object's "[x]" output does not follow x: asking at 5.0 still gives [0.0].
        assertEquals(listOf(0.0), out("once", 5.0))
        val fox = out("fox").single() as GltfScene
        assertTrue(fox.scenes.isNotEmpty())
        // Animating returns the same scene instance it received.
        assertSame(fox, out("posed").single())
    }

    @Test
    fun `object list constants are functions in the object's fcurves`() {
        val p = Player { layer(it, "0810-lists", """objects = [ { id = c, type = circles, time = 0, duration = 1,
            list-constants { l = [1, 2, 3] }, fcurves { x = "M{l(1)}" } } ]""") }
        val layer = p.koin.get<LayerWatcherService>().layers.first { it.sourceFile!!.name == "0810-lists.conf" }
        val view = p.koin.get<LayerRenderer>().layerViews[layer]
        // l(1) picks the second entry of [1, 2, 3], so the curve is a constant 2.0.
        assertEquals(2.0, view.objectViews[view.objectsById.getValue("c")].samplers["x"]!!(0.0))
    }
}
