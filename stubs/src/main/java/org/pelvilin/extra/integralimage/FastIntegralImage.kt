// Stand-in for the framework's integral-image filter: a plain filter that computes nothing (GPU work reads back as zeros).
package org.pelvilin.extra.integralimage

import org.pelvilin.draw.Filter1to1

class FastIntegralImage : Filter1to1()
