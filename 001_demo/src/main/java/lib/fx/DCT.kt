/*
 * Computes an 8×8 block discrete cosine transform of an image on the GPU, and also defines an
 * inverse pass. Both compute styles run one invocation per pixel. Each invocation finds its block
 * origin by integer-dividing by 8 and uses idx%8 as the coefficient or sample index within that
 * block. DCT.apply binds images to the shared forward style and dispatches one 8×8 workgroup per
 * block.
 */
@file:JvmName("DCTKt")

package lib.fx

import org.pelvilin.draw.ColorBuffer
import org.pelvilin.draw.Filter1to1
import org.pelvilin.draw.computeStyle
import org.pelvilin.draw.execute
import org.pelvilin.draw.font.BufferAccess
import org.pelvilin.draw.imageBinding
import org.pelvilin.extra.noise.phrases.fhash12
import org.pelvilin.extra.noise.phrases.fhash13
import org.pelvilin.math.IntVector3
import org.pelvilin.shape.Rectangle

/**
 * Each invocation sums its block's 64 pixels with cosine weights and scales by (2/8)·cu·cv. For
 * u=v=0, cu=cv=1/√2 and every cosine is 1, so the output is 64·mean·¼·½ = 8 × the block mean.
 * Nonzero uphase or vphase offsets the cosine arguments.
 */
val dct = computeStyle {
    computeTransform = """
    #define PI 3.141592653589793
    float f0 = PI / 8.0;
    float f1 = PI / 8.0;
    ivec2 idx = ivec2(gl_GlobalInvocationID.xy);

    float u = float(idx.x % 8);
    float v = float(idx.y % 8);
    
    vec4 sum = vec4(0.0);
    ivec2 imageBaseCoord = (idx/8) * 8; 
    float cu = u == 0.0 ? 1.0 / sqrt(2.0) : 1.0;
    float cv = v == 0.0 ? 1.0 / sqrt(2.0) : 1.0;
    for (int y = 0; y < 8; ++y) {
        for (int x = 0; x < 8; ++x) {
            ivec2 imageCoord = imageBaseCoord + ivec2(x, y);
            vec4 s = imageLoad(p_input, imageCoord);
            sum += s * cos(p_vphase + f0 * (float(y)+0.5) * float(v)) * cos(p_uphase + f1 * (float(x)+0.5) * float(u));      
        }
    }
    imageStore(p_output, idx, sum * (2.0 / 8.0) * cu * cv );       
    """
    // Matching the 8×8 block size makes each workgroup cover exactly one block.
    workGroupSize = IntVector3(8, 8, 1)

    parameter("uphase", 0.0)
    parameter("vphase", 0.0)
}

/**
 * Rebuilds pixel idx%8 from its block's 64 coefficients, applying cu and cv per coefficient index
 * rather than per output index. When the phases are zero, this inverts the forward pass.
 */
val idct = computeStyle {
    computePreamble = """$fhash12
        $fhash13
    """.trimMargin()
    computeTransform = """
    #define PI 3.141592653589793
    float f0 = PI / 8.0;
    float f1 = PI / 8.0;
    ivec2 idx = ivec2(gl_GlobalInvocationID.xy);
        
    float u = float(idx.x % 8);
    float v = float(idx.y % 8);
   
    int bx = 0;
    int by = 0;
    
    int ex = 8; 
    int ey = 8; 
    
    
    vec4 sum = vec4(0.0);
    ivec2 imageBaseCoord = (idx/8) * 8; 
    for (int y = by; y < ey; ++y) {
        for (int x = bx; x < ex; ++x) {
            float cu = x == 0 ?  1.0 / sqrt(2.0) : 1.0;
            float cv = y == 0 ? 1.0 / sqrt(2.0) : 1.0; 
            ivec2 imageCoord = imageBaseCoord + ivec2(x, y);
            vec4 s = imageLoad(p_input, imageCoord);
            sum += s * cu * cv * cos(p_vphase + f0 * (float(v)+0.5) * float(y)) * cos( p_uphase + f1 * (float(u)+0.5) * float(x));      
        }
    }
    vec4 s = imageLoad(p_input, imageBaseCoord);
    vec4 outputValue = sum  * (2.0 / 8.0);
    if (p_clampOutput) {
        outputValue = clamp(outputValue, vec4(0.0), vec4(1.0));
    }
    
    imageStore(p_output, idx,  outputValue );       
    """
    parameter("uphase", 0.0)
    parameter("vphase", 0.0)
    // When true, the output is clamped to [0,1].
    parameter("clampOutput", true)
    workGroupSize = IntVector3(8, 8, 1)


}

/**
 * Only the forward transform is run here, so the target receives coefficients rather than pixels.
 */
class DCT : Filter1to1() {


    /**
     * Dispatches target width/8 by height/8 groups; for example, 640×480 gives 80×60 groups.
     * Pixels past the last multiple of 8 are not written, and the source must be at least as large
     * as the target.
     */
    override fun apply(source: Array<ColorBuffer>, target: Array<ColorBuffer>, clip: Rectangle?) {
        dct.image("input", source[0].imageBinding(0, BufferAccess.READ))
        dct.image("output", target[0].imageBinding(0, BufferAccess.WRITE))
        dct.execute(target[0].width/8, target[0].height/8)
    }
}
