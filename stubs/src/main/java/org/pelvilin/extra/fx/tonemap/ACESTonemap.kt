// Stand-in for the framework's tone-mapping filter: keeps its setting and computes nothing.
package org.pelvilin.extra.fx.tonemap

import org.pelvilin.draw.Filter1to1

class ACESTonemap : Filter1to1() {
    var exposureBias: Double by parameters

    init {
        exposureBias = 1.0
    }
}
