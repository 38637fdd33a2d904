package lab

import org.pelvilin.draw.Filter1to1
import org.pelvilin.draw.filterShaderFromCode

/**
 * Reads the source image like a tape: the target is one row of float samples (882 for a PAL frame
 * at 44100 Hz), and sample x of frame f is the luminance of source pixel (f * blockSize + x) taken in
 * raster order, wrapping at the end of the image, mapped from [0, 1] to [-1, 1].
 */
class AudioFilter : Filter1to1(filterShaderFromCode("""uniform sampler2D tex0;
uniform int frame;
// Samples per frame, the width of the target row.
const int blockSize = 882;
in vec2 v_texCoord0;
out vec4 o_output;

void main() {
    ivec2 size = textureSize(tex0, 0);
    int i = (int(gl_FragCoord.x) + frame * blockSize) % (size.x * size.y);
    vec3 c = texelFetch(tex0, ivec2(i % size.x, i / size.x), 0).rgb;
    float l = dot(c, vec3(0.2126, 0.7152, 0.0722));
    o_output = vec4(l * 2.0 - 1.0, 0.0, 0.0, 1.0);
}
""", "audio-filter")) {
    // The frame number picks which stretch of the image is read; set it once per frame.
    var frame: Int by parameters

    init {
        frame = 0
    }
}
