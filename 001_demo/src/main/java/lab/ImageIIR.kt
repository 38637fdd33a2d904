package lab

import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.ArrayTexture
import org.pelvilin.draw.ColorBuffer
import org.pelvilin.draw.ColorType
import org.pelvilin.draw.Filter1to1
import org.pelvilin.draw.arrayTexture
import org.pelvilin.draw.filterShaderFromCode
import org.pelvilin.internal.Driver
import org.pelvilin.shape.Rectangle

/**
 * Temporal recursive filter: each output frame sums weighted recent input frames with
 * 3x3-neighbourhood samples of recent output frames, both kept in 32-layer ring buffers.
 *
 * Per pixel, the output is the four most recent feedForward layers weighted 0.3, 0.125, 0.125 and
 * 0.125, plus four 3x3 kernels over feedBack layers. Sample offsets are spaced 4 texels apart and
 * rotated by the pixel's x position. Layer numbers wrap modulo 32, which must match the layer
 * count allocated below.
 */
class ImageIIR: Filter1to1(
    filterShaderFromCode("""
    uniform sampler2D tex0;
    uniform sampler2DArray feedBack;
    uniform sampler2DArray feedForward;
    uniform int index;
    uniform float time;
    in vec2 v_texCoord0;
    out vec4 o_output;
    
    vec3 erot(vec3 p, vec3 ax, float ro) {
        return mix(dot(p,ax)*ax,p,cos(ro))+sin(ro)*cross(ax,p);
    }
    
    vec2 r(vec2 x, vec2 o) {
    
        float b = v_texCoord0.x * 3.1415*2.0 * 4.0;
        return erot(vec3(o, 0.0), vec3(0.0, 0.0, 1.0), b).xy;
    }
    
    
    vec2 t(vec2 x, int k) {
    return x;
    float r = length(x-vec2(0.5));
        float g = 0.9 + cos(r*4.0+time*4.0+float(k)*3.1415*0.25)*0.21;
        return (x - vec2(0.5)) * g + vec2(0.5);
        
    }
    
    void main() {
    
        int P = 4;
        int Q = 4;
        
        float p[4] = float[]( 0.3, 0.125, 0.125, 0.125 );
//        float q[16] = float[]( 1.0, -0.9, 0.2,  -0.2 ,
//                               0.1, -0.1, 0.1, -0.1,
//                               0.1, -0.1, 0.2, 0.2,
//                               0.0, 0.0, 0.0, 0.0
//        );
//    

mat3 q[4] = mat3[]( 
       mat3(
            1.0/9.0, 1.0/9.0, 1.0/9.0,
            1.0/9.0, 1.0/9.0, 1.0/9.0,
            1.0/9.0, 1.0/9.0, 1.0/9.0
            ) * 0.999,
        mat3(
            0.0, 0.0, 0.0,
            0.0, 1.0, 0.0,
            0.0, 0.0, 0.0
            ) * -0.89,
        mat3(
            -1.0, -1.0, -1.0,
            2.0, 2.0, 2.0,
            -1.0, -1.0, -1.0
            ) * -0.025,
            mat3(
            -1.0, 2.0, -1.0,
            -1.0, 2.0, -1.0,
            -1.0, 2.0, -1.0
            ) * -0.025
            
                        );
            
//    
        vec3 sum = vec3(0.0);
        for (int i = 0; i < P; ++i) {
            sum += texture(feedForward, vec3(v_texCoord0, float((index - i) % 32))).rgb * p[i];
        }
        
        vec2 step = 4.0 / vec2(textureSize(feedBack, 0).xy);
        for (int k = 0; k < Q; ++k) {
            for (int j = 0; j <3; ++j) {
                for (int i = 0; i <3; ++i) {
                    sum += texture(feedBack, vec3( t(v_texCoord0 + step * r(v_texCoord0, vec2(float(i)-1.0, float(j)-1.0)), k), float((index - k - 1) % 32))).rgb * q[k][j][i];
                }
            }
        }
        o_output = vec4(sum, 1.0);
        
    }""".trimIndent(), "image-iir"
)
) {
    var feedBack: ArrayTexture? = null
    var feedForward: ArrayTexture? = null

    private var index = 0

    override fun apply(source: Array<ColorBuffer>, target: Array<ColorBuffer>, clip: Rectangle?) {
        // A null feedBack also makes this true, so only a size mismatch with the source actually
        // destroys anything before it is recreated.
        if (feedBack?.let { it.width != source[0].effectiveWidth || it.height != source[0].effectiveHeight } != false) {
            feedBack?.destroy()
            feedBack = null
        }

        if (feedBack == null) {
            // Layers start black so early frames read zeros instead of undefined memory.
            feedBack = arrayTexture(source[0].effectiveWidth, source[0].effectiveHeight, 32, type = ColorType.FLOAT32)
            for (i in 0 until 32) {
                feedBack!!.fill(ColorRGBa.BLACK, i)
            }
        }
        if (feedForward == null) {
            feedForward = arrayTexture(target[0].effectiveWidth, target[0].effectiveHeight, 32, type = ColorType.FLOAT32)
            for (i in 0 until 32) {
                feedForward!!.fill(ColorRGBa.BLACK, i)
            }
        }
        // layers act as a ring buffer indexed by the frame counter
        source[0].copyTo(feedForward!!, index.mod(feedForward!!.layers))
        // The copy must complete before the shader samples feedForward.
        Driver.instance.finish()
        parameters["feedBack"] = feedBack!!
        parameters["feedForward"] = feedForward!!
        parameters["index"] = index

        super.apply(source, target, clip)


        Driver.instance.finish()

        // copy target to feedBack; index then advances, reusing slots after 32 frames.
        target[0].copyTo(feedBack!!, index.mod(feedBack!!.layers))
        index++
    }
}
