/*
 * Checks that LayerWatcherService loads the layer files of dir/layers already resolved, and
 * reloads a file only after it changes. The service takes a Program, a Demo rooted at the
 * temporary directory and the named selector context from Koin, so the test starts Koin with those
 * three before constructing it. Each read of `layers` is followed by checks on which instances
 * come back and how many layerChanged events have fired.
 */
package demo.services

import demo.model.Demo
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.pelvilin.Program

class LayerWatcherServiceTest {
    private val dir: File = Files.createTempDirectory("layer-watcher").toFile()

    @AfterEach
    fun stop() = stopKoin()

    @Test
    fun `layer files load resolved, and a changed file reloads and fires layerChanged`() {
        val layers = File(dir, "layers").apply { mkdirs() }
        val a = File(layers, "a.conf").apply { writeText("id = a, objects = [ { times = [0, 1] } ]") }
        File(layers, "b.conf").writeText("id = b")
        // A file that is not .conf is skipped, so only a and b appear.
        File(layers, "notes.txt").writeText("not a layer")
        startKoin {
            modules(module {
                single { Program() }
                single { Demo(duration = 1.0, music = "m.ogg", dataBase = dir) }
                single<(String) -> Any?>(named("selector-context")) { { null } }
            })
        }
        val service = LayerWatcherService()
        var changes = 0
        service.layerChanged.listen { changes++ }

        assertEquals(setOf("a", "b"), service.layers.map { it.id }.toSet())
        val first = service.layers.first { it.id == "a" }
        // The two entries in times give two objects, which shows the layers come back resolved.
        assertEquals(2, first.objects.size)
        assertEquals(a, first.sourceFile)
        assert(service.layers.first { it.id == "a" } === first) { "an unchanged file is not reloaded" }

        a.writeText("id = a2")
        // Moving the modification time forward two seconds makes the change visible even where
        // file times have coarse resolution.
        a.setLastModified(a.lastModified() + 2000)
        assertEquals(setOf("a2", "b"), service.layers.map { it.id }.toSet())
        // Only a changed, so exactly one change event fired.
        assertEquals(1, changes)
    }
}
