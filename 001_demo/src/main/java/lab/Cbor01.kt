/*
 * Encodes a one-element list of `Bla` to CBOR with kotlinx.serialization, writes the bytes to
 * test.cbor, then decodes the same bytes with Jackson.
 */
package lab

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper
import java.io.File
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.builtins.ListSerializer

fun main() {
    val b = Bla()
    b.x = 5.0
    b.y = 3.9
    val value: List<Bla> = listOf(b)
    val ba = Cbor.encodeToByteArray(ListSerializer(Bla.serializer()), value)
    File("test.cbor").writeBytes(ba)

    val mapper: ObjectMapper = CBORMapper()
    // With target `Any`, Jackson builds a generic structure of lists and maps instead of `Bla`
    // objects.
    val o = mapper.readValue(ba, Any::class.java)
    val otherValue = o
}
