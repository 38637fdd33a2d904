package demo.view

import org.pelvilin.extra.expressions.typed.compileFunction1OrNull

/**
 * The expression's argument is named x; if compilation fails, every call returns defaultValue.
 */
fun <T0, R> String.compile1(defaultValue: R, constants: (name: String) -> Any?): (T0) -> R {
    @Suppress("UNCHECKED_CAST")
    return this.compileFunction1OrNull<T0, R>("x", constants) ?: {
        defaultValue
    }
}

/**
 * The form IObjectView and the post views call: an expression of x giving any value.
 */
fun compile1(code: String, defaultValue: Double, constants: (name: String) -> Any?): (Double) -> Any? =
    code.compile1<Double, Any?>(defaultValue, constants)
