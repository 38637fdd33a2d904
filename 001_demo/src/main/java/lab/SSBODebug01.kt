/*
 * Builds a shader storage format of a float, three 2D vectors and five structs, and prints it to
 * show the padding. It then fills one buffer, copies it to a second with a compute shader and
 * reads the copy back. Writes and reads both follow the format's field order.
 */
package lab

import org.pelvilin.application
import org.pelvilin.draw.BufferPrimitiveType
import org.pelvilin.draw.computeStyle
import org.pelvilin.draw.execute
import org.pelvilin.draw.shaderStorageBuffer
import org.pelvilin.draw.shaderStorageFormat
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3

fun main() = application {
    program {

        val fmt = shaderStorageFormat {
            primitive("time",  BufferPrimitiveType.FLOAT32)
            primitive("vertex", BufferPrimitiveType.VECTOR2_FLOAT32, 3)
            struct("Particle", "particles", 5) {
                primitive("age", BufferPrimitiveType.FLOAT32)
                primitive("pos", BufferPrimitiveType.VECTOR3_FLOAT32)
            }
        }
        println("""Study the padding in the format:
$fmt
""")
        val ssbo = shaderStorageBuffer(fmt)
        val ssbo2 = shaderStorageBuffer(fmt)
        // The order here is time, then the three vertices, then age and pos for each particle.
        ssbo.put {
            write(3f)
            repeat(3) {
                write(Vector2(1.1, 1.2))
            }
            repeat(5) {
                write(1f)
                write(Vector3(2.1, 2.2, 2.3))
            }
        }

        val cs = computeStyle {
            computeTransform = """int i = int(gl_GlobalInvocationID.x);
                                    |
                                    |b_output.time = b_input.time;
                                    |b_output.vertex = b_input.vertex;
                                    |b_output.particles = b_input.particles;""".trimMargin()
            // Buffers named input and output appear in the shader as b_input and b_output.
            buffer("input", ssbo)
            buffer("output", ssbo2)
        }

        cs.execute(1,1,1)

        // The shadow is downloaded before reading, and rewind starts the reader at the first
        // field.
        ssbo2.shadow.download()
        ssbo2.shadow.reader().apply {
            rewind()
            println( readFloat() )
            repeat(3) {
                println(readVector2())
            }
            repeat(5) {
                println(readFloat())
                println(readVector3())
            }
        }
    }

}
