// Stand-in support (not a framework type): prints one line per drawing call when run with -Dstubs.trace=true.
package org.pelvilin.draw

object StubTrace {
    val enabled: Boolean
        get() = System.getProperty("stubs.trace") == "true"

    inline fun log(line: () -> String) {
        if (enabled) println("[trace] ${line()}")
    }
}
