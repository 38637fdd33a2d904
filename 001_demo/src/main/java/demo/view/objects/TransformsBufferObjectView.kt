/*
 * Turns the list of 4x4 matrices produced by the upstream "input" function into a vertex buffer
 * with one matrix attribute per vertex, so it can feed later stages and is not drawn itself. The
 * single "buffer" function reads the input at time c, reuses the cached buffer while the matrix
 * count is unchanged, rewrites its contents, and returns it as a one-element list. close releases
 * the cached buffer.
 */
package demo.view.objects

import demo.model.Layer
import demo.view.IObjectView
import demo.view.LayerView
import org.pelvilin.draw.VertexBuffer
import org.pelvilin.draw.VertexElementType
import org.pelvilin.draw.vertexBuffer
import org.pelvilin.draw.vertexFormat
import org.pelvilin.math.Matrix44

@ObjectTypeName("transforms-buffer")
@ObjectInputType(Matrix44::class)
@ObjectOutputType(VertexBuffer::class)
class TransformsBufferObjectView(
    override val obj: Layer.Object,
    override val layerView: LayerView
) : IObjectView() {
    override val renderable = false

    /**
     * Cached between calls to "buffer" and owned by this view; only close or a change in matrix
     * count releases it.
     */
    private var buffer: VertexBuffer? = null


    @ObjectFunction("input")
    fun input(c: Double) : List<Matrix44> {
        // A missing "input" function or a non-function entry makes the cast give null, so the
        // result is an empty list rather than an error.
        return (functions1["input"] as? (Double) -> List<Matrix44>?)?.invoke(c) ?: emptyList()
    }

    override fun builtInFunctions(): Map<String, (Double) -> List<VertexBuffer>> = mapOf(
        "buffer" to {
            val transforms = input(it)

            // recreate the buffer when the number of transforms changes
            if (buffer == null || transforms.size != buffer!!.vertexCount) {
                // The old buffer is closed before being dropped, so it is released when its size
                // no longer matches; for example, going from 4 to 6 matrices closes the 4-vertex
                // buffer and allocates a 6-vertex one.
                buffer?.close()
                buffer = null
            }

            if (buffer == null) {
                buffer = vertexBuffer(vertexFormat {
                    attribute("transform", VertexElementType.MATRIX44_FLOAT32)
                }, transforms.size)
            }

            // Matrices are written in input order, one per vertex, overwriting the previous
            // contents.
            buffer?.put {
                transforms.forEach {
                    write(it)
                }
            }

            listOf(buffer ?: error("no buffer"))
        }
    )


    override val outputFunction: String = "buffer"

    override fun close() {
        buffer?.close()
    }

}
