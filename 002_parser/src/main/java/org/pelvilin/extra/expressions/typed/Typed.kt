// The program's typed expression functions: they evaluate KeyLang text through the evaluator in Evaluator.kt.
package org.pelvilin.extra.expressions.typed

import org.pelvilin.extra.expressions.KeyLangEvaluator
import org.pelvilin.extra.expressions.parseExpression
import org.pelvilin.extra.expressions.parser.KeyLangSyntaxException

/** Evaluates [expr], resolving names through [context]; errors propagate. */
fun evaluateTypedExpression(expr: String, context: (String) -> Any?): Any? =
    KeyLangEvaluator(context).visit(parseExpression(expr))

/** Compiles the text to a function of one argument named [argName]; null when the text does not parse. */
fun <T0, R> String.compileFunction1OrNull(argName: String, constants: (String) -> Any?): ((T0) -> R)? {
    val tree = try {
        parseExpression(this)
    } catch (e: KeyLangSyntaxException) {
        return null
    }
    @Suppress("UNCHECKED_CAST")
    return { x: T0 -> KeyLangEvaluator({ n -> if (n == argName) x else constants(n) }).visit(tree) as R }
}
