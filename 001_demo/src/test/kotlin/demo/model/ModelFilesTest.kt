/*
 * Loads each of the smaller model file types from HOCON written into a temporary directory, and
 * checks how keys map to fields and which defaults fill the gaps. The types are demo settings,
 * configuration, render targets, post pipelines, paint styles, buffer formats and compute kernels.
 * Each file is written by `file` and read by the loadFromHocon of its own type.
 */
package demo.model

import demo.model.post.Post
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class ModelFilesTest {
    private val dir: File = Files.createTempDirectory("model-files").toFile()

    private fun file(name: String, text: String) = File(dir, name).apply { writeText(text) }

    @Test
    fun `settings, targets, post, paint styles, buffers and kernels load from HOCON`() {
        val demo = Demo.loadFromHocon(file("demo.conf", "duration = 90, timeScale = 2, music = a.ogg"))
        // The demo's dataBase is the absolute directory that holds its conf file; timeScale
        // defaults are not used here because the file sets 2.
        assertEquals(Demo(90.0, 2.0, "a.ogg", dir.absoluteFile), demo)
        // The asset path is always the assets folder under dataBase.
        assertEquals(File(dir.absoluteFile, "assets"), demo.assetPath)
        assertEquals(720, Configuration.loadFromHocon(file("c.conf", "target { width = 1280, height = 720 }")).target.height)

        // names, formats, types and clearColor are parallel lists with one entry per colour
        // attachment. Hyphenated values such as uint8-srgb and depth-stencil map to the constants
        // UINT_8_SRGB and DEPTH_STENCIL.
        val targets = Targets.loadFromHocon(file("targets.conf", """
            targets {
              layer { names = [color, depth], formats = [rgba, r], types = [uint8-srgb, float32], depth = depth-stencil,
                      samples = 4, scale = 0.5, clearColor = [[1, 0, 0], null], resolveTo = output }
              output { names = [color] }
            }"""))
        val layer = targets.targets.getValue("layer")
        assertEquals(listOf(Targets.Target.Format.RGBA, Targets.Target.Format.R), layer.formats)
        assertEquals(listOf(Targets.Target.Type.UINT_8_SRGB, Targets.Target.Type.FLOAT_32), layer.types)
        assertEquals(Targets.Target.DepthType.DEPTH_STENCIL, layer.depth)
        // A clear colour given with three components gets alpha 1.0.
        assertEquals(listOf(1.0, 0.0, 0.0, 1.0), layer.clearColor[0]!!.let { listOf(it.r, it.g, it.b, it.alpha) })
        // A null entry leaves that attachment without a clear colour.
        assertNull(layer.clearColor[1])
        assertEquals(4 to 0.5, layer.samples to layer.scale)
        assertEquals("output", layer.resolveTo)
        // A target that names no depth gets DepthType.NONE.
        assertEquals(Targets.Target.DepthType.NONE, targets.targets.getValue("output").depth)

        val post = Post.loadFromHocon(file("post.conf", """
            fcurves { pipeline-index = "M1" }
            pipelines = [a]
            pipeline-definitions { a { objects = [ { effect = box-blur, inputs = [layer], outputs = [output],
                                                     fcurves { window = "M3" } } ] } }"""))
        val effect = post.pipelineDefinitions.getValue("a").objects.single()
        // Resolving with a context that returns null still keeps the listed pipeline a.
        assertEquals(listOf("a"), post.resolve { null }.pipelines)
        assertEquals(listOf("box-blur", "layer", "output", "M3"), listOf(effect.effect, effect.inputs[0], effect.outputs[0], effect.fcurves["window"]))

        val paint = PaintStyle.loadFromHocon(file("p.conf", """
            fragmentTransform = "x_fill = p_color;"
            parameters { color { type = rgba, keys = [r, g, b, a] } }
            inputs { image { type = image } }"""))
        // A paint style without a vertexTransform gets an empty string.
        assertEquals("", paint.vertexTransform)
        // The colour parameter gives four keys and no defaults, so it gets one 0.0 per key.
        assertEquals(listOf(0.0, 0.0, 0.0, 0.0), paint.parameters.getValue("color").defaults)
        assertEquals("image", paint.inputs.getValue("image").type)

        val buffers = Buffers.loadFromHocon(file("b.conf", """
            formats { f { fields = [ { name = pos, type = vec4, arraySize = 8 } ] } }
            buffers { particles { format = f } }"""))
        assertEquals(Buffers.BufferFormat.FormatField.FieldType.VEC4, buffers.formats.getValue("f").fields[0].type)
        // A buffer refers to its format by name.
        assertEquals("f", buffers.buffers.getValue("particles").format)

        val kernel = Kernel.loadFromHocon(file("k.conf", """
            computeTransform = "b_out.v[0] = 1;"
            inputs { src { type = image } }
            buffers { out = particles }"""))
        assertEquals("", kernel.computePreamble)
        // computePreamble defaults to an empty string, and the kernel buffers map a binding name
        // to a buffer name.
        assertEquals(mapOf("out" to "particles"), kernel.buffers)
    }

}
