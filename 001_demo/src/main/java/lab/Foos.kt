/*
 * A serializable wrapper holding a list of BaseFoo values.
 */
package lab

import kotlinx.serialization.Serializable

@Serializable
class Foos(val foos:List<BaseFoo>)
