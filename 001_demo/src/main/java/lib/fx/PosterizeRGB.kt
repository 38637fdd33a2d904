/*
 * Posterizes RGB by quantizing each channel to its own number of levels. It averages the quantized
 * colors over a small grid of sub-texel samples, which softens the banding edges. The shader
 * divides out alpha before quantizing and multiplies it back in afterwards. The filter class
 * compiles its own copy of the same GLSL that fx_posterize holds.
 */
@file:JvmName("PosterizeRGBKt")

package lib.fx

import org.pelvilin.draw.Filter1to1
import org.pelvilin.draw.filterShaderFromCode
import org.pelvilin.math.Vector3

/**
 * Makes the string a plain static field of PosterizeRGBKt for Java callers.
 */
@JvmField
val fx_posterize = """in vec2 v_texCoord0;
                |uniform int window;
                |uniform sampler2D tex0;
                |uniform vec3 levels;
                |uniform float blend;
                |out vec4 o_output;
                |void main() {
                |    vec4 og = texture(tex0, v_texCoord0);
                |    vec2 step = 1.0 / vec2(textureSize(tex0, 0));
                |    float w = 0.0;
                |    vec3 s = vec3(0.0);
                |    for (int v = -window; v <= window; ++v) {
                |        for (int u = -window; u <= window; ++u) {
                |            vec4 c = texture(tex0, v_texCoord0 + (step / (1.0 + 2.0 * float(window))) * vec2(u,v) );
                |            if (c.a != 0.0) {
                |                c.rgb /= c.a;
                |            }
                |            
                |            vec3 q = min(floor(c.rgb * vec3(levels))/vec3(levels-vec3(1.0)), vec3(1.0)) ;
                |            
                |            s += q;
                |            w += 1.0;
                |        }
                |    }
                |    vec3 q = s / w;
                |    o_output = mix(og, vec4(q * og.a, og.a), blend);
                |}""".trimMargin()

/**
 * Sample offsets are step / (2 * window + 1) * (u, v), so all (2 * window + 1)^2 samples stay
 * within half a texel of the center. Each channel maps to floor(c * L) / (L - 1), clamped to 1.
 * For L = 3 that gives 0.5 for c = 0.5, 1.0 for c = 0.9, and 1.5 clamped to 1.0 for c = 1.0.
 */
class PosterizeRGB : Filter1to1(filterShaderFromCode(
    """in vec2 v_texCoord0;
            |uniform int window;
            |uniform sampler2D tex0;
            |uniform vec3 levels;
            |uniform float blend;
            |out vec4 o_output;
            |void main() {
            |    vec4 og = texture(tex0, v_texCoord0);
            |    vec2 step = 1.0 / vec2(textureSize(tex0, 0));
            |    float w = 0.0;
            |    vec3 s = vec3(0.0);
            |    for (int v = -window; v <= window; ++v) {
            |        for (int u = -window; u <= window; ++u) {
            |            vec4 c = texture(tex0, v_texCoord0 + (step / (1.0 + 2.0 * float(window))) * vec2(u,v) );
            |            if (c.a != 0.0) {
            |                c.rgb /= c.a;
            |            }
            |            
            |            vec3 q = min(floor(c.rgb * vec3(levels))/vec3(levels-vec3(1.0)), vec3(1.0)) ;
            |            
            |            s += q;
            |            w += 1.0;
            |        }
            |    }
            |    vec3 q = s / w;
            |    o_output = mix(og, vec4(q * og.a, og.a), blend);
            |}""".trimMargin(), "posterize-rgb"
)) {
    // Each component is the level count for red, green and blue respectively.
    var levels: Vector3 by parameters
    // 0 takes a single sample; 1 averages a 3x3 grid of nine samples.
    var window: Int by parameters
    var blend: Double by parameters

    // Defaults give three red levels, nine green and blue levels, one sample and the fully
    // posterized output.
    init {
        levels = Vector3(3.0, 9.0, 9.0)
        window = 0
        blend = 1.0
    }
}
