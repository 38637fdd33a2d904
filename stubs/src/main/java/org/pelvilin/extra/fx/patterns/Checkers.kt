// Stand-in for the framework's checkers pattern filter: computes nothing.
package org.pelvilin.extra.fx.patterns

import org.pelvilin.draw.Filter1to1

class Checkers : Filter1to1()
