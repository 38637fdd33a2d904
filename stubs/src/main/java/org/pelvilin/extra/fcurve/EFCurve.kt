// Stand-in for the framework's expression fcurves: replaces each `{expr}` block by its value from the KeyLang evaluator.
package org.pelvilin.extra.fcurve

import org.pelvilin.extra.expressions.FunctionExtensions
import org.pelvilin.extra.expressions.evaluateExpression

/**
 * Expands the text of an expression fcurve into plain fcurve text: every `{expr}` block (braces may nest)
 * is evaluated with [constants] and [functions]; a number replaces the block, any other value its text.
 * Throws when an expression fails or a brace is unbalanced.
 */
fun efcurve(
    text: String,
    constants: Map<String, Double> = emptyMap(),
    functions: FunctionExtensions = FunctionExtensions.EMPTY
): String {
    val sb = StringBuilder()
    var i = 0
    while (i < text.length) {
        val ch = text[i]
        if (ch == '}') error("unbalanced '}' at $i in efcurve '$text'")
        if (ch != '{') {
            sb.append(ch); i++; continue
        }
        var depth = 0
        var j = i
        while (j < text.length) {
            if (text[j] == '{') depth++
            if (text[j] == '}' && --depth == 0) break
            j++
        }
        if (j == text.length) error("unbalanced '{' at $i in efcurve '$text'")
        val value = evaluateExpression(text.substring(i + 1, j), constants, functions)
        sb.append(if (value is Number) value.toDouble().toString() else value.toString())
        i = j + 1
    }
    return sb.toString()
}
