/*
 * Applies an analogue-video degradation look to a single input image using one fragment shader.
 * The shader converts sampled colours to YIQ, adds per-pixel hash noise, and shifts rows
 * horizontally inside a tracking band that scrolls as iFrame grows. It keeps one RGB channel per
 * pixel and averages neighbours back into full colour. The Kotlin properties match the shader's
 * uniforms by name, and the init block gives each of them a starting value.
 */
package lib.fx

import org.pelvilin.draw.Filter1to1
import org.pelvilin.draw.filterShaderFromCode

/**
 * For each output pixel, bad_video averages 15 conv111 results over a 5×3 neighbourhood, and each
 * conv111 result sums three horizontally adjacent degraded samples. A degraded sample keeps only
 * channel (x+y)%3, so the three samples cover R, G and B once. For example, at x=4, y=0 the
 * channels are 0, 1 and 2 for x=3, 4 and 5. Dividing by 15 therefore averages each channel.
 */
class BadVideo : Filter1to1(filterShaderFromCode(
    """
uniform float iFrame;  
uniform float noiseFloor;
uniform float noiseFrequency;
uniform float trackNoiseWhite;
uniform float trackNoiseSpread;
uniform float trackNoiseGain;
uniform float trackDistortPower;
uniform float trackDistortAmplitude;
uniform float trackScatter;
uniform float trackPerturbGain;
uniform float trackPerturbFrequency;
uniform float trackPerturbPhase;
uniform float brightness;
uniform sampler2D tex0;
in vec2 v_texCoord0;
out vec4 o_output;    
    
    //https://www.shadertoy.com/view/sdBSDW
    // "Bad Video" by Alex Example

// RGB <-> FCC YIQ conversion as defined in
// https://en.wikipedia.org/wiki/YIQ
vec3 rgb_fccyiq(vec3 rgb) {
    float Y = 0.3 * rgb.r + 0.59 * rgb.g + 0.11 * rgb.b;
    float Q = 0.41 * (rgb.b - Y) + 0.48 * (rgb.r - Y);
    float I = -0.27 * (rgb.b - Y) + 0.74 * (rgb.r - Y);
    return vec3(Y, I, Q);
}

vec3 fccyiq_rgb(vec3 yiq) {
    return vec3(
        yiq[0] + 0.9469 * yiq[1] + 0.6236 * yiq[2],
        yiq[0] - 0.2748 * yiq[1] - 0.6357 * yiq[2],
        yiq[0] - 1.1 * yiq[1] + 1.7 * yiq[2]
    );
}

// from https://www.shadertoy.com/view/4djSRW
vec3 hash33(vec3 p3)
{
	p3 = fract(p3 * vec3(.1031, .1030, .0973));
    p3 += dot(p3, p3.yxz+33.33);
    return fract((p3.xxy + p3.yxx)*p3.zyx);
}

// Precision-adjusted variations of https://www.shadertoy.com/view/4djSRW
float hash(float p) { p = fract(p * 0.011); p *= p + 7.5; p *= p + p; return fract(p); }
float hash(vec2 p) {vec3 p3 = fract(vec3(p.xyx) * 0.13); p3 += dot(p3, p3.yzx + 3.333); return fract((p3.x + p3.y) * p3.z); }

float noise(float x) {
    float i = floor(x);
    float f = fract(x);
    float u = f * f * (3.0 - 2.0 * f);
    return mix(hash(i), hash(i + 1.0), u);
}


float noise(vec2 x) {
    vec2 i = floor(x);
    vec2 f = fract(x);

	// Four corners in 2D of a tile
	float a = hash(i);
    float b = hash(i + vec2(1.0, 0.0));
    float c = hash(i + vec2(0.0, 1.0));
    float d = hash(i + vec2(1.0, 1.0));

    // Simple 2D lerp using smoothstep envelope between the values.
	// return vec3(mix(mix(a, b, smoothstep(0.0, 1.0, f.x)),
	//			mix(c, d, smoothstep(0.0, 1.0, f.x)),
	//			smoothstep(0.0, 1.0, f.y)));

	// Same code, with the clamps in smoothstep and common subexpressions
	// optimized away.
    vec2 u = f * f * (3.0 - 2.0 * f);
	return mix(a, b, u.x) + (c - a) * u.y * (1.0 - u.x) + (d - b) * u.x * u.y;
}


// after http://forums.nesdev.com/viewtopic.php?f=21&t=15125
vec3 video_degraded_3x3(sampler2D src, ivec2 fc, vec2 res) {  
    vec3 h0 = hash33(vec3(vec2(0.0, fc.y), iFrame*3.0/100000.0));
    vec3 n0 = hash33(vec3(vec2(fc),iFrame*3.0));
    vec3 n1 = hash33(vec3(vec2(fc)*vec2(0.00001 * noiseFrequency, 1),iFrame*3.0+1.0));
    vec3 n2 = hash33(vec3(vec2(fc)*vec2(0.000001 * noiseFrequency, 1),iFrame*3.0+2.0));
    vec3 n = ((n0 + n1 + n2) / 3.0);
    vec3 q = hash33(vec3(iFrame));
    n.xy = n.xy*2.0 - 1.0;
    
    
    float py = float(fc.y) + noise(vec2(float(fc.y) * trackPerturbFrequency, trackPerturbPhase)) * trackPerturbGain; 
    float y = 1.0 - mod(h0.y * trackScatter + float(float(py) - iFrame/2.0) / res.y,1.0);

    float namp = max(0.1, pow(1.0 - y, 0.2)) * noiseFloor;
    vec2 uv = (vec2(fc) - vec2(pow(1.0 - y, trackDistortPower)*( (1.0 - q.x)*70.0)*trackDistortAmplitude + pow(y, 20.0)*(10.0 - q.x*10.0), 0)) / res;
    vec2 uvd = vec2(2.0, 0) / res;
    
    float Y = rgb_fccyiq(texture(src, uv).rgb)[0] + pow(n0.z * 0.5 + 0.5, 2.0) * brightness;
    float Yx = (1.0 - clamp(abs(min(pow(y, trackNoiseSpread)*2.0,(0.999 - y)*200.0)), 0.0, 1.0))*step(trackNoiseWhite,n.x)*trackNoiseGain;
    const float cr = 0.18;
    float ca =  0.7 * (1.0 - pow(1.0 - y, 2.0));
    float I = mix(clamp(rgb_fccyiq(texture(src, uv + uvd).rgb)[1],-cr,cr)*ca,n.x,namp);
    float Q = mix(clamp(rgb_fccyiq(texture(src, uv - uvd).rgb)[2],-cr,cr)*ca,n.y,namp);
    vec3 texcolor = fccyiq_rgb(vec3(Y,I,Q));
    int channel = (int(fc.x) + int(fc.y)) % 3;
    vec3 col = vec3(0.0);    
    col[channel] = texcolor[channel];
    //return mix(col, vec3(Yx), pow(1.0 - y, 10.0));
    return col + vec3(Yx) * pow (1.0 - y, 10.0);
}

vec3 video_degraded_3x3_conv111(sampler2D src, ivec2 fc, vec2 res) {
    const int scale = 1;
    fc /= scale;
    res = res / float(scale);    
    vec3 col0 = video_degraded_3x3(src, fc + ivec2(-1,0), res);
    vec3 col1 = video_degraded_3x3(src, fc, res);
    vec3 col2 = video_degraded_3x3(src, fc + ivec2(1,0), res);
    return col0 + col1 + col2;
}

vec3 bad_video(sampler2D src, ivec2 fc, vec2 res) {
    vec3 p = vec3(0.0);
    for (int y = -1; y <= 1; ++y) {
        for (int x = -2; x <= 2; ++x) {
            p += video_degraded_3x3_conv111(src, fc + ivec2(x,y), res);
        }
    }
    return p / 15.0;
}

void main()
{   
    vec2 fragCoord = v_texCoord0.xy * vec2(textureSize(tex0, 0)); 
    vec2 rez = vec2(textureSize(tex0, 0));
    vec2 uv = (fragCoord / rez) * vec2(rez.x / rez.y,0);
    vec2 vaspect = vec2(textureSize(tex0, 0)).xy / rez;
    vec3 col;
   // if (abs((fragCoord.x / rez.x)*2.0-1.0) > (3.0/4.0))
   //     col = vec3(0.0);
   // else
        col = bad_video(tex0, ivec2(fragCoord), rez);// * (((int(fragCoord.y) & 1) == 1)?0.707:1.0);

    // Output to screen
    o_output = vec4(col,1.0);
}    
    
""", "bad-video")) {

    var noiseFloor: Double by parameters
    // Drives both the noise seeds and the band position, which moves by half a pixel per unit
    // through (py - iFrame/2) / res.y. If the caller never advances it, the image stays frozen.
    var iFrame: Double by parameters
    // Added to luma as pow(n0.z*0.5+0.5, 2) * brightness. Since n0.z is in [0,1), the default 0.1
    // adds between 0.025 and 0.1.
    var brightness: Double by parameters
    // Threshold for step(trackNoiseWhite, n.x), where n.x lies in [-1,1). Raising it leaves fewer
    // white speckles in the band.
    var trackNoiseWhite: Double by parameters
    // Exponent applied to y in the speckle envelope min(pow(y, spread)*2, (0.999-y)*200), which
    // sets how far the speckles reach from the band edge.
    var trackNoiseSpread: Double by parameters
    // Scales the speckle intensity Yx, which is further weighted by pow(1-y, 10). As a result, it
    // shows only where y is near 0.
    var trackNoiseGain: Double by parameters
    // Row shift is pow(1-y, power) * (1-q.x) * 70 * trackDistortAmplitude pixels. At 80, y=0.01
    // still keeps about 0.45 of the full shift, and the shift fades quickly beyond that.
    var trackDistortPower: Double by parameters
    var trackDistortAmplitude: Double by parameters
    // Multiplies a per-row hash into the band phase, which scatters rows out of a single band. At
    // 0, every row follows the same scroll.
    var trackScatter: Double by parameters
    // With gain 0, py equals the row index, so frequency and phase have no effect.
    var trackPerturbGain: Double by parameters
    var trackPerturbFrequency: Double by parameters
    var trackPerturbPhase: Double by parameters
    // Scales the x coordinate fed to the n1 and n2 hashes, by 1e-5 and 1e-6 respectively.
    var noiseFrequency: Double by parameters



    // Every parameter is given a value here. The three perturbation values start at zero, which
    // leaves rows unperturbed until the caller sets them.
    init {
        noiseFloor = 0.5
        iFrame = 0.0
        trackNoiseWhite = 0.3
        trackNoiseSpread = 0.25
        trackNoiseGain = 2.0
        trackDistortPower = 80.0
        trackDistortAmplitude = 40.0
        trackScatter = 0.0
        noiseFrequency = 1.0
        brightness = 0.1

        trackPerturbGain = 0.0
        trackPerturbFrequency = 0.0
        trackPerturbPhase = 0.0
    }
}
