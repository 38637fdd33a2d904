/*
 * Carries a rendering failure together with the object, time, render target and layer; the
 * renderer fills these in stages through copy.
 */
package demo.view

import demo.model.Layer

data class LayerRendererException(override val message: String?,
                             override val cause: Throwable?,
                             val layer: Layer? = null,
                             val target: String? = null,
                             val obj: Layer.Object? = null,
                             val time :Double? = null
                             ) : RuntimeException(message, cause)
