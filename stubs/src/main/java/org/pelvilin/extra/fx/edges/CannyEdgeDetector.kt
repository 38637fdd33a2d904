// Stand-in for the framework's edge-detection filter: keeps its settings and computes nothing.
package org.pelvilin.extra.fx.edges

import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.Filter1to1

class CannyEdgeDetector : Filter1to1() {
    var backgroundColor: ColorRGBa by parameters
    var backgroundOpacity: Double by parameters
    var foregroundColor: ColorRGBa by parameters
    var foregroundOpacity: Double by parameters
    var threshold0: Double by parameters
    var threshold1: Double by parameters
    var thickness: Double by parameters
    var fade: Double by parameters

    init {
        backgroundColor = ColorRGBa.BLACK
        backgroundOpacity = 1.0
        foregroundColor = ColorRGBa.WHITE
        foregroundOpacity = 1.0
        threshold0 = 2.0
        threshold1 = 28.0
        thickness = 1.0
        fade = 1.0
    }
}
