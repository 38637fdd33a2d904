/*
 * Holds a mutable x, y pair, both starting at 0.0, for kotlinx serialization.
 */
package lab

import kotlinx.serialization.Serializable

@Serializable
class Bla {
    var x = 0.0
    var y = 0.0
}
