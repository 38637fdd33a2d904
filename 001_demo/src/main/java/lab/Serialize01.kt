/*
 * Encodes a Layer with zIndex 4 into a HOCON config, then parses a conf file with Typesafe Config
 * and decodes it back into a Layer.
 */
package lab

import com.typesafe.config.ConfigFactory
import demo.model.Layer
import java.io.File
import kotlinx.serialization.hocon.Hocon

fun main() {
    val layer = Layer(zIndex = 4)
    val encoder = Hocon
    val p = encoder.encodeToConfig(Layer.serializer(), layer)
    println(p)

    val c = ConfigFactory.parseFile(File("demos/tutorial/layers/0200-intro.conf"))
    println(c)

    val layer2 = Hocon.decodeFromConfig(Layer.serializer(), c)
    println(layer2)
}
