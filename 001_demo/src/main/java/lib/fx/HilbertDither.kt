/*
 * Dithers an image to one bit per channel over square cells. The shader snaps each coordinate to a
 * grid of texture size times scale and samples the color there. It compares each channel with a
 * threshold from the cell's integer coordinate: the Hilbert-curve index, cut to levels bits,
 * passed through kmhf, offset by shift and divided by 2^32 into [0, 1). Channels at or above the
 * threshold become 1 and the rest become 0, scaled by alpha and blended by fade.
 */
package lib.fx

import org.pelvilin.draw.Filter1to1
import org.pelvilin.draw.filterShaderFromCode

/**
 * For index 0, kmhf returns 0x80000000, so with shift 0 that cell's threshold is exactly 0.5. The
 * unsigned adds in kmhf and of shift wrap mod 2^32, which keeps every threshold below 1.
 */
class HilbertDither:  Filter1to1(filterShaderFromCode("""uniform sampler2D tex0;
uniform int levels;
uniform float fade;
uniform int shift;
uniform float scale;
in vec2 v_texCoord0;
out vec4 o_output;
uint part1by1 (uint x) {
    x = (x & 0x0000ffffu);
    x = ((x ^ (x << 8u)) & 0x00ff00ffu);
    x = ((x ^ (x << 4u)) & 0x0f0f0f0fu);
    x = ((x ^ (x << 2u)) & 0x33333333u);
    x = ((x ^ (x << 1u)) & 0x55555555u);
    return x;
}
    
uint compact1by1 (uint x) {
    x = (x & 0x55555555u);
    x = ((x ^ (x >> 1u)) & 0x33333333u);
    x = ((x ^ (x >> 2u)) & 0x0f0f0f0fu);
    x = ((x ^ (x >> 4u)) & 0x00ff00ffu);
    x = ((x ^ (x >> 8u)) & 0x0000ffffu);
    return x;
}
    
uint pack_morton2x16(uvec2 v) {
	return part1by1(v.x) | (part1by1(v.y) << 1);
}

uvec2 unpack_morton2x16(uint p) {
    return uvec2(compact1by1(p), compact1by1(p >> 1));
}

uint inverse_gray32(uint n) {
    n = n ^ (n >> 1);
    n = n ^ (n >> 2);
    n = n ^ (n >> 4);
    n = n ^ (n >> 8);
    n = n ^ (n >> 16);
    return n;
}

// https://www.shadertoy.com/view/llGcDm
int hilbert( ivec2 p, int level )
{
    int d = 0;
    for( int k=0; k<level; k++ )
    {
        int n = level-k-1;
        ivec2 r = (p>>n)&1;
        d += ((3*r.x)^r.y) << (2*n);
    	if (r.y == 0) { if (r.x == 1) { p = (1<<n)-1-p; } p = p.yx; }
    }
    return d;
}

// https://www.shadertoy.com/view/llGcDm
ivec2 ihilbert( int i, int level )
{
    ivec2 p = ivec2(0,0);
    for( int k=0; k<level; k++ )
    {
        ivec2 r = ivec2( i>>1, i^(i>>1) ) & 1;
        if (r.y==0) { if(r.x==1) { p = (1<<k) - 1 - p; } p = p.yx; }
        p += r<<k;
        i >>= 2;
    }
    return p;
}

// knuth's multiplicative hash function (fixed point R1)
uint kmhf(uint x) {
    return 0x80000000u + 2654435789u * x;
}

uint kmhf_inv(uint x) {
    return (x - 0x80000000u) * 827988741u;
}

// mapping each pixel to a hilbert curve index, then taking a value from the Roberts R1 quasirandom sequence for it
uint hilbert_r1_blue_noise(uvec2 p, int levels) {
    #if 1
    uint x = uint(hilbert( ivec2(p), levels )) % (1u << uint(levels));
    #else
    //p = p ^ (p >> 1);
    uint x = pack_morton2x16( p ) % (1u << 3u);    
    //x = x ^ (x >> 1);
    x = inverse_gray32(x);
    #endif
    #if 0
    // based on http://blog.example/unreasonable-effectiveness-of-quasirandom-sequences/
    const float phi = 2.0/(sqrt(5.0)+1.0);
	return fract(0.5+phi*float(x));
    #else
    x = kmhf(x);
    return x;
    #endif
}

// mapping each pixel to a hilbert curve index, then taking a value from the Roberts R1 quasirandom sequence for it
float hilbert_r1_blue_noisef(uvec2 p, int levels) {
    uint x = hilbert_r1_blue_noise(p, levels) + uint(shift);
    #if 0
    return float(x >> 24) / 256.0;
    #else
    return float(x) / 4294967296.0;
    #endif
}

// inverse
uvec2 hilbert_r1_blue_noise_inv(uint x) {
    x = kmhf_inv(x);
    return uvec2(ihilbert(int(x), 17));
}

void main()
{
    //vec2 uv = fragCoord.xy / iResolution.xy;
    vec2 uv = v_texCoord0;
    vec2 q = vec2(textureSize(tex0, 0)) * scale;
    uv = floor( (uv - vec2(0.5))  * q) / q + vec2(0.5); 
    uvec2 fragCoord = uvec2( vec2(textureSize(tex0, 0)) * scale * uv );     
    vec4 o = texture(tex0, uv);
	float c = hilbert_r1_blue_noisef(uvec2(fragCoord), levels);
    
    vec3 co = step(vec3(c), o.rgb);
    
    o_output = mix(o, vec4(co,1.0) * o.a, fade);
}
        """, "block-dither")) {
    // hilbert reads only the low levels bits of each cell coordinate, and its result is taken mod
    // 2^levels. The pattern therefore repeats every 2^levels cells and has at most 2^levels
    // thresholds; the default of 2 gives a 4x4 tile with 4 thresholds.
    var levels: Int by parameters
    // At 0 the output is the sample at the snapped coordinate, so it stays blocky when scale is
    // below 1.
    var fade: Double by parameters
    // Added to the 32-bit value before division, so each unit moves every threshold by 2^-32,
    // wrapping past 1 back to 0.
    var shift: Int by parameters
    // Cells per dimension relative to texture size: on a 512-wide texture, scale 0.25 gives 128
    // cells, each 4 pixels wide.
    var scale: Double by parameters


    init {
        levels = 2
        fade = 1.0
        shift = 0
        scale = 1.0
    }
}
