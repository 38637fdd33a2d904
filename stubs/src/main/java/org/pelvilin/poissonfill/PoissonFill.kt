// Stand-in for the framework's Poisson fill filter: computes nothing.
package org.pelvilin.poissonfill

import org.pelvilin.draw.Filter1to1

class PoissonFill : Filter1to1()
