/*
 * Filters an image by resampling it through a 4x4 transform in aspect-corrected, centered
 * coordinates, then optionally snapping the samples to a coarse antialiased pixel grid. The
 * shader's cam, aaPoint and mixing steps are driven by the five parameters declared below.
 */
package lib.fx

import org.pelvilin.draw.Filter1to1
import org.pelvilin.draw.filterShaderFromCode
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector2

/**
 * cam centers the coordinates and scales them by (1, height/width), for a 200x100 texture s = (1,
 * 0.5). It applies transform with a perspective divide and then undoes the scaling. aaPoint builds
 * a grid of textureSize * filterScale cells. With a 100-pixel width and scale 0.1, uv 0.37 becomes
 * 3.7 cells, and a narrow fwidth ramp gives 3 + 1 - 0.5 = 3.5, the center of cell 3 at 0.35. Near
 * cell edges the ramp blends between cells. The output mixes unfiltered and snapped samples by
 * filterGain, then mixes that with the original by blend.
 */
class PostCamera : Filter1to1(filterShaderFromCode(
    """uniform sampler2D tex0; // color
            |uniform float filterGain;
            |uniform float filterWidth;
            |uniform vec2 filterScale;
            |uniform float blend;
            |uniform mat4 transform;
            |
            |in vec2 v_texCoord0;
            |out vec4 o_output;
            |
            |vec2 cam(vec2 iuv) {
            |    vec2 s = vec2(textureSize(tex0, 0));
            |    s /= s.x;
            |    vec2 uv = iuv;
            |    uv -= vec2(0.5);
            |    uv *= s;
            |    vec4 uvt = transform * vec4(uv, 0.0, 1.0);
            |    uv = uvt.xy / uvt.w;
            |    uv /= s;
            |    uv += vec2(0.5); 
            |    return uv;
            |}
            |
            |vec2 aaPoint(vec2 iuv) {
            |    vec2 s = vec2(textureSize(tex0, 0));
            |    s *= filterScale;
            |    vec2 width = fwidth(iuv * s) * filterWidth;
            |    vec2 uv = floor(iuv * s) + min(fract(iuv * s) / width, 1.0) - 0.5;
            |    return uv / s;
            |}
            |
            |
            |// Thanks for IQ's ray sphere instruction
            |// https://iquilezles.org/blog/?p=2411
            |float iSphere(in vec3 ro, in vec3 rd, in vec4 sph) {
            |	// This is relating directly to parametric equation
            |    // where we define a function xyz = ro + t*rd
            |    // solving the quadradic equation below
            | 	vec3 oc = ro - sph.xyz;
            |    float b = dot(oc, rd);
            |    float c = dot(oc, oc) - sph.w * sph.w;
            |    float t = b*b - c;
            |    if( t > 0.0) 
            |        t = -b - sqrt(t);
            |    return t;
            |
            |}
            |void main() {
            |//    vec2 s = vec2(textureSize(tex0, 0));
            |//    s /= s.x;
            |//    vec3 d = normalize( vec3( (v_texCoord0 - vec2(0.5)) *s , 1.0));
            |//    vec3 o = vec3(0.0, 0.0, -4.0);
            |//    float t = iSphere(o, d, vec4(0.0, 0.0, 0.0, 1.0));
            |//    
            |//    vec2 uv = (o + t * d).xy*0.21 / s + vec2(0.5);
            |//    
            |
            |    vec4 original = texture(tex0, v_texCoord0);
            |    vec2 uv = cam(v_texCoord0);
            |    vec4 unfiltered = texture(tex0, uv); 
            |    uv = aaPoint(uv);
            |    vec4 filtered = texture(tex0, uv);
            |    o_output = mix(original, mix(unfiltered, filtered, filterGain), blend);
            |    
            |}""".trimMargin(), "post-camera"
)) {
    // Applied in cam to the centered, aspect-corrected coordinate; the identity leaves the
    // sampling position unchanged.
    var transform: Matrix44 by parameters
    // 0 keeps the transformed but unsnapped sample, 1 uses the grid-snapped one.
    var filterGain: Double by parameters
    // Multiplies the screen-space derivative in aaPoint, so larger values widen the soft
    // transition at each cell edge.
    var filterWidth: Double by parameters
    // Scales the texture size to get the grid resolution; values below one give coarser cells.
    var filterScale: Vector2 by parameters
    var blend: Double by parameters

    // With these defaults cam returns its input and the grid matches the texture's own pixels, so
    // the output is the source sampled at texel centers.
    init {
        transform = Matrix44.IDENTITY
        filterGain = 1.0
        filterWidth = 1.0
        filterScale = Vector2.ONE
        blend = 1.0
    }
}
