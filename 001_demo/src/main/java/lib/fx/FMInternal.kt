/*
 * Draws a frequency-modulation pattern and blends it over the first input. The shader takes a
 * running sum of tex1 along each row as the modulating signal and adds it to a carrier phase that
 * grows with x. It takes the cosine of that phase at the pixel and at a point spread texels to its
 * left. It scales their difference by gain and mixes the result over tex0 by fade. The Kotlin
 * properties feed the uniforms of the same names through parameters.
 */
package lib.fx

import org.pelvilin.draw.Filter2to1
import org.pelvilin.draw.filterShaderFromCode
import org.pelvilin.math.Vector3
import kotlin.math.PI

/**
 * $PI is Kotlin string interpolation, so the value of kotlin.math.PI is written into the shader
 * text when the class is built. linePhase returns t11 - t01 - t10 + t00, the four-corner box
 * difference from column 0 to the pixel over one texel row.
 */
class FMInternal(): Filter2to1(filterShaderFromCode("""uniform float time;            
uniform sampler2D tex0; // color 
uniform sampler2D tex1; // integral


uniform vec3 phaseShift;
uniform float phaseNoiseGain; 


uniform vec3 carrierFrequency;
uniform vec3 signalFrequency;

uniform float spread;
uniform vec3 gain;
uniform float fade;

in vec2 v_texCoord0;

out vec4 o_output;

vec3 hash33(vec3 p3) {
	p3 = fract(p3 * vec3(.1031, .1030, .0973));
    p3 += dot(p3, p3.yxz+33.33);
    return fract((p3.xxy + p3.yxx)*p3.zyx);
}

vec3 linePhase(vec2 uv) {
    vec2 step = 1.0 / vec2(textureSize(tex1, 0));
    vec4 t11 = texture(tex1, uv + step * vec2(1.0,1.0));
    vec4 t01 = texture(tex1, vec2(0.0, uv.y) + step * vec2(0,1.0));
    vec4 t00 = texture(tex1, vec2(0.0, uv.y));
    vec4 t10 = texture(tex1, uv + step * vec2(1.0, 0.0));
    vec4 r = (t11 - t01 - t10 + t00);
    return r.xyz;
}

void main() {
    vec2 s = 1.0 / vec2(textureSize(tex1, 0));
    
    vec3 cf = carrierFrequency * 2.0 * $PI;
    vec3 sf = signalFrequency * 2.0 * $PI;
    
    vec2 uv = v_texCoord0;

    vec3 phaseNoise = hash33(vec3(uv.y*1.0, -uv.y*412.315-time, time)) * phaseNoiseGain * $PI * 2.0;
    
    vec3 phase0 = linePhase(uv + s * vec2(-spread, 0.0)) * s.x * sf + (uv.x  - s.x * spread) * cf ;
    vec3 phase1 = (linePhase(uv)) * s.x * sf + (uv.x) * cf ;

    vec3 mo0 = cos(phaseNoise + phase0 + phaseShift * $PI);
    vec3 mo1 = cos(phaseNoise + phase1 + phaseShift * $PI);
    
    //o_output.rgb =  step(0.5, (mo1 - mo0) * gain);
    o_output.rgb = (mo1 - mo0) * gain;
    //o_output.rgb = mo0;
    o_output.a = 1.0;
    
    
    o_output = mix(texture(tex0, v_texCoord0), o_output, fade);
}
""", "fm-internal")
) {
    var phaseShift: Vector3 by parameters
    var carrierFrequency: Vector3 by parameters
    var signalFrequency: Vector3 by parameters

    var spread: Double by parameters

    var gain: Vector3 by parameters

    var fade: Double by parameters

    var phaseNoiseGain: Double by parameters
    var time: Double by parameters
    init {
        phaseShift = Vector3.ZERO
        // Frequencies are in cycles per full texture width: cf = 20 * 2π, so uv.x going from 0 to
        // 1 gives 20 carrier cycles.
        carrierFrequency = Vector3(20.0, 20.0, 20.0)
        signalFrequency = Vector3(20.0, 20.0, 20.0)
        spread = 1.0
        gain = Vector3(2.0, 2.0, 2.0)

        fade = 1.0
        // At 0 the per-row hash noise adds nothing. Otherwise it is equal for phase0 and phase1 on
        // a row, so it shifts both cosines together.
        phaseNoiseGain = 0.0
    }
}
