/*
 * Prints the first VanillaFoo encoded to JSON through the BaseFoo serializer.
 */
package lab

import kotlinx.serialization.json.Json

fun main() {
    val foos = Foos(listOf(BaseFoo.VanillaFoo(1), BaseFoo.VanillaFoo(2)))
    println(Json.encodeToString(BaseFoo.serializer(), foos.foos[0]))
}
