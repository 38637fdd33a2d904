// Stand-in for the framework's blend filters: two-input filters that keep their settings and compute nothing.
package org.pelvilin.extra.fx.blend

import org.pelvilin.draw.Filter1to1
import org.pelvilin.draw.Filter2to1

class Add : Filter2to1() {
    var clip: Boolean by parameters

    init {
        clip = false
    }
}

class Subtract : Filter2to1() {
    var clip: Boolean by parameters

    init {
        clip = false
    }
}

class Multiply : Filter2to1() {
    var clip: Boolean by parameters

    init {
        clip = false
    }
}

class Normal : Filter2to1() {
    var clip: Boolean by parameters

    init {
        clip = false
    }
}

class Passthrough : Filter1to1()
