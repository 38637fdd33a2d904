package lib

import org.pelvilin.extra.expressions.evaluateExpression

/**
 * Evaluates a KeyLang expression over [constants]; returns null if the expression has an error.
 * Numbers come back as Double.
 */
fun evaluateExpressionOrNull(expression: String, constants: Map<String, Double> = emptyMap()): Any? {
    return try {
        evaluateExpression(expression, constants)
    } catch (t: Throwable) {
        null
    }
}
