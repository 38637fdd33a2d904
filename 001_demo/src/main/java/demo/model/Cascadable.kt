package demo.model

/**
 * A value that can be laid over a lower one: what this value sets wins, the rest comes from lower.
 */
interface Cascadable<T> {
    fun over(lower: T): T
}

/**
 * Plain values: the upper one wins when set.
 */
fun <T> over(upper: T?, lower: T?): T? = upper ?: lower

/**
 * Two set Cascadables cascade through their own over.
 */
fun <T : Cascadable<T>> over(upper: T, lower: T): T = upper.over(lower)

/**
 * Infix form: Cascadable values cascade when both are set, other values fall back like over(upper, lower).
 */
@Suppress("UNCHECKED_CAST")
@JvmName("overInfix")
infix fun <T> T?.over(lower: T?): T? =
    if (this is Cascadable<*> && lower != null) (this as Cascadable<T>).over(lower) else this ?: lower
