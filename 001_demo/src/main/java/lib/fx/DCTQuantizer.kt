/*
 * Quantizes each pixel's colour in steps set by the local spread of values over a grid of samples
 * eight pixels apart. It can also shift single colour channels by whole eight-pixel blocks. It
 * then weights the result by where the pixel falls in the zigzag order of its 8x8 cell. The Kotlin
 * class only holds the GLSL shader and its parameters: each property matches the shader uniform of
 * the same name, and the init block sets the defaults before any apply. When blend is zero or
 * less, the shader passes the input through unchanged.
 */
package lib.fx

import org.pelvilin.draw.Filter1to1
import org.pelvilin.draw.filterShaderFromCode
import org.pelvilin.extra.noise.phrases.fhash11
import org.pelvilin.extra.noise.phrases.fhash12
import org.pelvilin.extra.noise.phrases.fhash13
import org.pelvilin.extra.noise.phrases.uhash11
import org.pelvilin.extra.noise.phrases.uhash12
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3

/**
 * The shader takes cxy as the pixel position modulo 8 and looks up its zigzag rank in order, so
 * cell (2,0) gets order[2] = 5 and an envelope input of 5/63 ≈ 0.079. It averages the absolute
 * values of 25 samples in a 5x5 grid spaced 8 pixels apart, then takes their variance with a
 * divisor of 24. Each colour channel is read at its own offset, while alpha is never shifted. The
 * magnitude is floored to 1/(variance*bitrate + 1) steps and its sign is kept: variance 0.002 at
 * bitrate 1000 gives 3 levels, so 0.5 becomes floor(1.5)/3 ≈ 0.333.
 */
class DCTQuantizer : Filter1to1(
    filterShaderFromCode(
        """
        uniform sampler2D tex0;
        
        uniform float blend;
        uniform vec3 scramble;
        uniform vec3 scatter;
        uniform float bitrate;
        uniform float phase;
        
        uniform vec2 bands;
        uniform vec3 gains;
        uniform vec2 slopes;
        
        in vec2 v_texCoord0;
        out vec4 o_output;
        
        int[64] order = int[64](
        0,  1,  5,  6, 14, 15, 27, 28,
         2,  4,  7, 13, 16, 26, 29, 42,
         3,  8, 12, 17, 25, 30, 41, 43,
         9, 11, 18, 24, 31, 40, 44, 53,
        10, 19, 23, 32, 39, 45, 52, 54,
        20, 22, 33, 38, 46, 51, 55, 60,
        21, 34, 37, 47, 50, 56, 59, 61,
        35, 36, 48, 49, 57, 58, 62, 63);
        
        ivec2[64] orderInv = ivec2[64](
        ivec2(0,0), ivec2(0,1), ivec2(1,0), ivec2(2,0), ivec2(1,1), ivec2(0,2), ivec2(0,3), ivec2(1,2),
        ivec2(2,1), ivec2(3,0), ivec2(4,0), ivec2(3,1), ivec2(2,2), ivec2(1,3), ivec2(0,4), ivec2(0,5),
        ivec2(1,4), ivec2(2,3), ivec2(3,2), ivec2(4,1), ivec2(5,0), ivec2(6,0), ivec2(5,1), ivec2(4,2),
        ivec2(3,3), ivec2(2,4), ivec2(1,5), ivec2(0,6), ivec2(0,7), ivec2(1,6), ivec2(2,5), ivec2(3,4),
        ivec2(4,3), ivec2(5,2), ivec2(6,1), ivec2(7,0), ivec2(7,1), ivec2(6,2), ivec2(5,3), ivec2(4,4),
        ivec2(3,5), ivec2(2,6), ivec2(1,7), ivec2(2,7), ivec2(3,6), ivec2(4,5), ivec2(5,4), ivec2(6,3),
        ivec2(7,2), ivec2(7,3), ivec2(6,4), ivec2(5,5), ivec2(4,6), ivec2(3,7), ivec2(4,7), ivec2(5,6),
        ivec2(6,5), ivec2(7,4), ivec2(7,5), ivec2(6,6), ivec2(5,7), ivec2(6,7), ivec2(7,6), ivec2(7,7));
        
        float env(vec2 band, vec3 gain, vec2 slope, float x) {            
            vec2 q = mix(vec2(0.0, 1.0), band, slope);
            float gain0 = smoothstep(band.x, q.x, x) * gain.x;
            float gain1 = smoothstep(q.x, band.x, x) * smoothstep(q.y, band.y, x) * gain.y;
            float gain2 = smoothstep(band.y, q.y, x) * gain.z;
            return gain0 + gain1 + gain2;
        }
        
        $uhash11
        $uhash12
        $fhash11
        $fhash12
        $fhash13
        
        vec2 fhash23(vec3 x) {
            float nx = fhash13(x);
            float fx = fhash11(x.x);
            float fy = fhash11(x.y + fx);
            float fz = fhash11(x.z + fy);
            float ny = fhash13(vec3(fx, fy, fz));
            return vec2(nx, ny);
        }
        void main() {
            ivec2 ts = textureSize(tex0, 0);
            vec2 step = 1.0 / vec2(ts);
            vec4 sum = vec4(0.0);
            ivec2 xy = ivec2( vec2(ts) * v_texCoord0); 
            ivec2 b = ivec2(uhash12(uvec2(xy)) % uvec2(4)) +ivec2(4) ;
            b = ivec2(8);
            
            
            ivec2 cxy = xy % ivec2(8);
//            cxy.y = 7 - cxy.y;
            int zidx = order[cxy.x + 8 * cxy.y];
            
            
            if (blend > 0.0) {
            
            int w = 2;
            
            for (int j = -w; j <= w; ++j) {
                for (int i = -w; i <= w; ++i) {
                     sum += abs(texture(tex0, v_texCoord0 + vec2(float(i * b.x), float(j * b.y)) * step)); 
                }
            }
           sum /= float( (w*2+1) * (w*2+1));
           vec4 variance = vec4(0.0);
           for (int j = -w; j <= w; ++j) {
                for (int i = -w; i <= w; ++i) {
                    vec4 d = abs(texture(tex0, v_texCoord0 + vec2(float(i * 8), float(j * 8)) * step)) - sum; 
                    variance += d * d; 
                }
           }
           variance /= float((w * 2 + 1) * (w * 2 + 1)) - 1.0;
                       
           vec2 offsetr = vec2(0.0);
           vec2 offsetg = vec2(0.0);
           vec2 offsetb = vec2(0.0);
           
           if (fhash13(vec3(v_texCoord0, phase)) < scramble.r) {
                vec2 diff = scatter.r * (fhash23(vec3(v_texCoord0, phase+ 10.2)) - vec2(0.5));
                diff = round(diff);
                diff *= 8.0;
                offsetr = step *diff;
           }
           if (fhash13(vec3(v_texCoord0 + vec2(1.320), phase)) < scramble.g) {
                vec2 diff = scatter.g * (fhash23(vec3(v_texCoord0, phase+ 3.2)) - vec2(0.5));
                diff = round(diff);
                diff *= 8.0;
                offsetg = step * diff;
           }
           if (fhash13(vec3(v_texCoord0 + vec2(2.1240), phase)) < scramble.b) {
                vec2 diff = scatter.b * (fhash23(vec3(v_texCoord0, phase+ 4.2)) - vec2(0.5));
                diff = round(diff);
                diff *= 8.0;
                offsetb = step * diff;
           }
           
           vec4 c =  vec4(
                texture(tex0, v_texCoord0 + offsetr).r,
                texture(tex0, v_texCoord0 + offsetg).g,
                texture(tex0, v_texCoord0 + offsetb).b,
                texture(tex0, v_texCoord0).a
           );
                
           vec4 s = sign(c);
           
           variance *= bitrate;
           variance += vec4(1.0);
           
          
            float gain = env(bands, gains, slopes, float(zidx) / 63.0);
           
          vec4 og = texture(tex0, v_texCoord0);
           o_output = mix(og, gain * (s * (floor(abs(c) * variance) / variance)), blend);

        } else {
            o_output = texture(tex0, v_texCoord0);
        
        }
        
        }
        
    """.trimIndent(), "dct-quantizer"
    )
) {
    // Mix between the untouched input at 0 and the gained, quantized result at 1; at 0 or below,
    // the shader skips all sampling and copies the input.
    var blend: Double by parameters
    // Multiplies the local variance to give the number of quantization levels, plus one; zero
    // leaves a single level, so every magnitude below 1 floors to 0.
    var bitrate: Double by parameters
    // Per-channel thresholds for the hash test that decides whether a pixel's red, green or blue
    // sample is displaced; each test hashes differently offset coordinates, so the channels move
    // independently.
    var scramble: Vector3 by parameters
    // Per-channel displacement range: scatter times a hash minus 0.5 is rounded and multiplied by
    // 8, so every move is a whole block; with 2 and hashes in 0..1, each axis moves -8, 0 or +8
    // pixels.
    var scatter: Vector3 by parameters
    // Mixed into every hash, so a new value picks a different set of displaced pixels and offsets.
    var phase: Double by parameters
    // Two edges that split the zigzag range 0..1 into low, middle and high regions for the gain
    // envelope.
    var bands: Vector2 by parameters
    var gains: Vector3 by parameters
    // Interpolate the envelope's inner edges from (0, 1) towards bands.
    var slopes: Vector2 by parameters

    // With these defaults, bands split the zigzag range into thirds, and all three region gains
    // are 1.
    init {
        scramble = Vector3(0.1, 0.1, 0.1)
        scatter = Vector3(2.0, 2.0, 2.0)
        blend = 0.5
        bitrate = 1000.0
        phase = 0.0
        bands = Vector2(1.0 / 3.0, 2.0 / 3.0)
        gains = Vector3.ONE
        slopes = Vector2.ZERO
    }
}
