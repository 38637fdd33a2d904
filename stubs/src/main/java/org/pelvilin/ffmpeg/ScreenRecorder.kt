// Stand-in for the framework's screen recorder extension: keeps its settings and records nothing.
package org.pelvilin.ffmpeg

import org.pelvilin.Extension
import org.pelvilin.draw.BufferMultisample

class H264Profile {
    var constantRateFactor = 23
}

class ScreenRecorder : Extension {
    override var enabled = true
    var frameRate = 30
    var maximumDuration = Double.POSITIVE_INFINITY
    var contentScale: Double? = null
    var multisample: BufferMultisample = BufferMultisample.Disabled
    var profile: Any? = null
}

fun ScreenRecorder.h264(configure: H264Profile.() -> Unit) {
    profile = H264Profile().apply(configure)
}
