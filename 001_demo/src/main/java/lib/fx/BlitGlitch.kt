package lib.fx

import org.pelvilin.draw.Filter1to1
import org.pelvilin.draw.filterShaderFromCode

/**
 * Block glitch: the image is cut into horizontal bands of hashed height; some bands are shifted
 * sideways by whole blocks, and the red and blue channels of a shifted band are read a few pixels
 * apart, like a smeared blit of the wrong rows.
 */
class BlitGlitch : Filter1to1(filterShaderFromCode("""uniform sampler2D tex0;
in vec2 v_texCoord0;
out vec4 o_output;

float hash(float x) {
    return fract(sin(x * 127.1) * 43758.5453);
}

void main() {
    vec2 size = vec2(textureSize(tex0, 0));
    vec2 uv = v_texCoord0;
    // bands of 8 to 64 pixels
    float band = floor(uv.y * size.y / (8.0 + 56.0 * hash(floor(uv.y * 16.0))));
    float h = hash(band);
    float shift = 0.0;
    // a quarter of the bands are shifted
    if (h < 0.25) {
        // shift by whole 16-pixel blocks, up to 8 blocks either way
        shift = floor((hash(band + 17.0) - 0.5) * 16.0) * 16.0 / size.x;
    }
    vec2 suv = vec2(fract(uv.x + shift), uv.y);
    vec2 split = vec2(shift != 0.0 ? 3.0 / size.x : 0.0, 0.0);
    vec4 c = texture(tex0, suv);
    c.r = texture(tex0, suv + split).r;
    c.b = texture(tex0, suv - split).b;
    o_output = c;
}
""", "blit-glitch"))
