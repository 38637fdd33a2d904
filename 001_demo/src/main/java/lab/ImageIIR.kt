package lab

import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.ArrayTexture
import org.pelvilin.draw.ColorBuffer
import org.pelvilin.draw.ColorType
import org.pelvilin.draw.Filter1to1
import org.pelvilin.draw.arrayTexture
import org.pelvilin.draw.filterShaderFromCode
import org.pelvilin.shape.Rectangle

/**
 * Temporal recursive filter: each output frame sums weighted recent input frames with
 * 3x3-neighbourhood samples of recent output frames, both kept in 32-layer ring buffers.
 */
class ImageIIR : Filter1to1(
    filterShaderFromCode(
        """    uniform sampler2D tex0;
    uniform sampler2DArray feedBack;
    uniform sampler2DArray feedForward;
    uniform int index;
    in vec2 v_texCoord0;
    out vec4 o_output;
    void main() {
    
        int P = 4;
        int Q = 2;
        
        float p[4] = float[]( 0.9, -0.9, 0.0, 0.0 );
//        float q[16] = float[]( 1.0, -0.9, 0.2,  -0.2 ,
//                               0.1, -0.1, 0.1, -0.1,
//                               0.1, -0.1, 0.2, 0.2,
//                               0.0, 0.0, 0.0, 0.0
//        );
//    

mat3 q[2] = mat3[]( 
        mat3(
            1.0/9.0, 1.0/9.0, 1.0/9.0,
            1.0/9.0, 1.0/9.0, 1.0/9.0,
            1.0/9.0, 1.0/9.0, 1.0/9.0
            ) * 0.99,
        mat3(
            1.0/9.0, 1.0/9.0, 1.0/9.0,
            1.0/9.0, 0.0, 1.0/9.0,
            1.0/9.0, 1.0/9.0, 1.0/9.0
            ) * -0.01
                        );
            
//    
        vec3 sum = vec3(0.0);
        for (int i = 0; i < P; ++i) {
            sum += texture(feedForward, vec3(v_texCoord0, float((index - i) % 32))).rgb * p[i];
        }
        
        vec2 step = 1.0 / vec2(textureSize(feedBack, 0).xy);
        for (int k = 0; k < Q; ++k) {
            for (int j = 0; j <3; ++j) {
                for (int i = 0; i <3; ++i) {
                    sum += texture(feedBack, vec3(v_texCoord0 + step * vec2(float(i)-1.0, float(j)-1.0), float((index - i - 1) % 32))).rgb * q[k][j][i];
                }
            }
        }
        o_output = vec4(sum, 1.0);
        
    }""", "image-iir"
    )
) {

    var feedBack: ArrayTexture? = null
    var feedForward: ArrayTexture? = null

    private var index = 0
    override fun apply(source: Array<ColorBuffer>, target: Array<ColorBuffer>, clip: Rectangle?) {
        if (feedBack == null || feedBack?.width != source[0].effectiveWidth || feedBack?.height != source[0].effectiveHeight) {
            feedBack?.destroy()
        }

        // 32 layers must match the shader's % 32; clearing to black makes history from before the
        // first frame read as zero.
        if (feedBack == null) {
            feedBack = arrayTexture(
                source[0].effectiveWidth,
                source[0].effectiveHeight,
                32,
                colorType = ColorType.FLOAT16
            )
            for (i in 0 until 32) {
                feedBack!!.fill(ColorRGBa.BLACK, i)
            }
        }

        if (feedForward == null) {
            feedForward = arrayTexture(
                target[0].effectiveWidth,
                target[0].effectiveHeight,
                32,
                colorType = ColorType.FLOAT16
            )
            for (i in 0 until 32) {
                feedForward!!.fill(ColorRGBa.BLACK, i)
            }
        }

        // copy source to forward
        source[0].copyTo(feedForward!!, index.mod(feedForward!!.layers))

        parameters.put("feedBack", feedBack!!)
        parameters.put("feedForward", feedForward!!)
        // The raw, ever-growing counter is passed; the shader wraps it itself, while the host
        // copies wrap it with mod.
        parameters.put("index", index)

        // The current source is already in its ring layer here, so the shader's i = 0 tap reads
        // this frame.
        super.apply(source, target, clip)

        // copy target to feedBack
        target[0].copyTo(feedBack!!, index.mod(feedBack!!.layers))

        // Advances once per call, so each call writes the next ring layer.
        index++

    }
}
