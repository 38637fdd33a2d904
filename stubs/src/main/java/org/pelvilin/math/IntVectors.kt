// Stand-in for the framework's integer vectors: plain value holders.
package org.pelvilin.math

data class IntVector3(val x: Int, val y: Int, val z: Int)

data class IntVector4(val x: Int, val y: Int, val z: Int, val w: Int) {
    companion object { val ZERO = IntVector4(0, 0, 0, 0) }
}
