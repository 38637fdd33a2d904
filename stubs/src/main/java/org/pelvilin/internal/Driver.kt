// Stand-in for the framework's graphics driver: there is no GPU, so finish() has nothing to wait for.
package org.pelvilin.internal

class Driver {
    fun finish() {}

    companion object {
        val instance = Driver()
    }
}
