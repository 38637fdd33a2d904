/*
 * Declares an effect's named inputs, outputs, effect string, functions and fcurves maps.
 */
package demo.model.post

interface IEffect {
    val inputs: List<String>
    val outputs: List<String>
    val effect: String
    val functions: Map<String, String>
    val fcurves: Map<String, String>
}
