/*
 * Runs the main method of each lab sketch by reflection and checks that it finishes. The property
 * stubs.frames is set to 3, stdin is empty and stdout is captured. Afterwards everything is
 * restored, Koin is stopped, and files the sketch newly wrote to the working directory that match
 * `written` are deleted. The parameterized test only needs each main to return without throwing;
 * the other tests also check the printed lines or a written file.
 */
package lab

import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import org.koin.core.context.stopKoin
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Runs from 001_demo/ (Surefire's working directory), where the sketches find their inputs. */
class LabSketchesTest {
    /**
     * Only files that are both new and match this pattern are deleted, so files already in the
     * folder stay.
     */
    private val written = Regex("""test\.cbor|comp-\d+\.svg|chemicals-\d+\.svg""")

    private fun runMain(name: String, check: () -> Unit = {}): List<String> {
        // setProperty returns the earlier value, which the finally block puts back, or clears when
        // there was none.
        val frames = System.setProperty("stubs.frames", "3")
        // Clears any Koin context another test or sketch left running, since a sketch may start
        // its own.
        stopKoin()
        // Surefire talks to its fork over stdin: the stand-in window must not read it.
        System.setIn(ByteArrayInputStream(ByteArray(0)))
        // The folder contents before the run, used to tell which files are new.
        val before = File(".").list()!!.toSet()
        val out = ByteArrayOutputStream()
        val original = System.out
        // Autoflush makes each println reach the buffer immediately.
        System.setOut(PrintStream(out, true))
        try {
            // Invokes the static main(String[]) of lab.<name> with no arguments. An exception
            // thrown inside main arrives wrapped in InvocationTargetException and fails the test.
            Class.forName("lab.$name").getMethod("main", Array<String>::class.java).invoke(null, arrayOf<String>())
            // The check runs before the finally block, so it can still read files the sketch
            // wrote.
            check()
        } finally {
            System.setOut(original)
            if (frames == null) System.clearProperty("stubs.frames") else System.setProperty("stubs.frames", frames)
            stopKoin()
            File(".").listFiles()!!.filter { it.name !in before && written.matches(it.name) }.forEach { it.delete() }
        }
        // Trailing empty lines are dropped, so line counts match what was printed.
        return out.toString().lines().dropLastWhile { it.isEmpty() }
    }

    @ParameterizedTest
    @ValueSource(strings = ["AudioShader01Kt", "BadVideo01Kt", "Blend03Kt", "BlendOver01Kt", "BlitGlitch01Kt",
        "BlitGlitch02Kt", "BlockDither01Kt", "CamMoz01Kt", "CameraTranslationKt", "Cbor01Kt", "ComputeSkinning01Kt",
        "ComputeSkinning02Kt", "ComputeSkinning03Kt", "ConveyorBelt01Kt", "FFT01Kt", "FFT02Kt", "FiltEnv01Kt",
        "FiltEnv02Kt", "HilbertSort01Kt", "HilbertSort02Kt", "HilbertSortProject01Kt", "HilbertSortProjectType01Kt",
        "HilbertSortProjectType02Kt", "HobbyText01Kt", "HobbyText02Kt", "IIR01Kt", "IIR02Kt", "IIR03Kt",
        "ImageIIR01Kt", "ImageIIR02Kt", "MortonSort02Kt", "MortonSort03Kt", "NonUniformPath01Kt", "NonUniformPath02Kt",
        "PoseLimit01Kt", "PoseLimit02Kt", "PostCamera01Kt", "SSBODebug01Kt", "Scopes01Kt", "Serialize01Kt",
        "Serialize02Kt", "SpheresOnMesh01Kt", "SpheresOnMesh02Kt", "SpheresOnMesh03Kt", "SpheresOnMesh04Kt",
        "SpheresOnMesh05Kt"])
    fun `sketch runs its frames and ends`(name: String) {
        runMain(name)
    }

    @Test
    fun `Scopes01 makes one B per A scope, and p's B knows p`() {
        val lines = runMain("Scopes01Kt")
        // Two new B lines out of six, and the third and sixth lines are equal.
        assertEquals(2, lines.count { it == "I am a new B" })
        assertEquals(6, lines.size)
        assertEquals(lines[2], lines[5])
    }

    @Test
    fun `Serialize01 prints the encoded layer, the file's config and the decoded layer`() {
        val lines = runMain("Serialize01Kt")
        assertEquals(3, lines.size)
        // The first line is the encoded layer, holding only z-index 4.
        assertEquals("""Config(SimpleConfigObject({"z-index":4}))""", lines[0])
        assertTrue(lines[1].startsWith("Config(") && lines[2].startsWith("Layer("))
    }

    @Test
    fun `Serialize02 prints VanillaFoo(1) as polymorphic JSON`() {
        assertEquals(listOf("""{"type":"lab.BaseFoo.VanillaFoo","flavour":1}"""), runMain("Serialize02Kt"))
    }

    @Test
    fun `Cbor01 writes test cbor that Jackson reads back, and the test leaves none`() {
        runMain("Cbor01Kt") {
            // The file is read inside the check, before cleanup deletes it.
            val read = CBORMapper().readValue(File("test.cbor").readBytes(), Any::class.java)
            assertEquals(listOf(mapOf("x" to 5.0, "y" to 3.9)), read)
        }
        assertFalse(File("test.cbor").exists())
    }
}
