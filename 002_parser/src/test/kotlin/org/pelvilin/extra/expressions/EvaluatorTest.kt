/*
 * Tests the expression evaluator end to end, from KeyLang text to values. Most cases go through
 * evaluateExpression with a constants map that always contains xs. check() adds x = 2.0 and uses
 * the expression text as the assertion message. Other cases call the typed helpers directly:
 * evaluateTypedExpression with a resolver function, and compileFunction1OrNull. They cover name
 * lookup through chained resolvers, lambdas returned as values, and which exception type each
 * error raises.
 */
package org.pelvilin.extra.expressions

import org.pelvilin.extra.expressions.parser.KeyLangSyntaxException
import org.pelvilin.extra.expressions.typed.compileFunction1OrNull
import org.pelvilin.extra.expressions.typed.evaluateTypedExpression
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class EvaluatorTest {
    private val xs = listOf(1.0, 2.0, 3.0)
    /**
     * Spread constants come after xs in mapOf, so a test can pass its own "xs" entry to replace
     * the default list.
     */
    private fun eval(text: String, vararg constants: Pair<String, Any?>) = evaluateExpression(text, mapOf("xs" to xs, *constants))

    private fun check(vararg cases: Pair<String, Any?>) {
        for ((text, expected) in cases) assertEquals(expected, eval(text, "x" to 2.0), text)
    }

    /**
     * Expected values follow the parser's nesting: `7 % 4 / 2` is (7 % 4) / 2 = 3 / 2 = 1.5, and
     * `-x * 3` is (-2.0) * 3 = -6.0.
     */
    @Test
    fun `numbers, arithmetic and precedence`() = check(
        "1 + 2 * 3" to 7.0, "(1 + 2) * 3" to 9.0, "10 - 4 - 3" to 3.0, "7 % 4 / 2" to 1.5, "-x * 3" to -6.0,
        "2.5e1" to 25.0, ".5" to 0.5,
    )

    @Test
    fun `strings concatenate with numbers`() = check(
        "\"id-\" + 3 + \"/\" + x" to "id-3.0/2.0", "\"a\\\"b\"" to "a\"b", "\"\"" to "", "\"abc\".length" to 3.0,
    )

    /**
     * `0..3` is expected to include both bounds; `(1..x)[1]` takes index 1 of [1.0, 2.0], which is
     * 2.0.
     */
    @Test
    fun `lists, indexes and ranges`() = check(
        "[1, x][1]" to 2.0, "0..3" to listOf(0.0, 1.0, 2.0, 3.0), "(1..x)[1]" to 2.0, "xs + [4]" to xs + 4.0, "\"abc\"[1]" to "b",
    )

    /**
     * y is defined nowhere, yet `false && y || true` is expected to be true, so y must never be
     * looked up. The ternary chain takes its first branch because x = 2.0 > 1.
     */
    @Test
    fun `comparisons, logic and ternary`() = check(
        "1 < 2 && !(2 >= 3)" to true, "1 == 1.0 && \"a\" != \"b\"" to true, "\"a\" < \"b\"" to true,
        "false && y || true" to true, "x > 1 ? \"big\" : x > 0 ? \"small\" : \"none\"" to "big",
    )

    @Test
    fun `function calls`() {
        val g = { a: Any?, b: Any? -> (a as Double) * (b as Double) }
        check("max(1, 5) + sin(0)" to 5.0, "clamp(5, 0, 1)" to 1.0, "smoothstep(0, 1, 0.5)" to 0.5, "mix(2, 4, 0.25)" to 2.5)
        assertEquals(270.0, evaluateExpression("f(2.7)", functions = FunctionExtensions(mapOf("f" to { i: Double -> i * 100 }))))
        assertEquals(6.0, eval("g(2, 3)", "g" to g))
        assertFailsWith<IllegalArgumentException> { eval("nope(1)") }
    }

    @Test
    fun `members of functions, lists, numbers and objects`() {
        val fcurves = { k: String -> if (k == "offset-0") { t: Double -> t * 10 } else null }
        val functions = { k: String -> if (k == "output") { t: Double -> t + 1 } else null }
        val obj = { k: String -> if (k == "t") 0.5 else null }
        val c = arrayOf("fcurves" to fcurves, "functions" to functions, "objects" to listOf(obj), "p" to Pair(3.0, 4.0))
        assertEquals(3.0, eval("fcurves[\"offset-0\"].invoke(0.3)", *c))
        assertEquals(4.0, eval("functions.output(3)", *c))
        assertEquals(0.5, eval("objects[0].t", *c))
        assertEquals(listOf(0.5), eval("objects.map { it.t }", *c))
        assertEquals(7.0, eval("p.first + p.second", *c))
        // drop(1) gives [2.0, 3.0]. The map computes 2 * (1.0).toInt() = 2 and 3 * (1.5).toInt() =
        // 3, giving [2.0, 3.0]; the filter keeps only 3.0.
        assertEquals(listOf(3.0), eval("xs.drop(1).map { x -> x * (x / 2).toInt() }.filter { it > 2 }"))
        assertEquals(listOf(3.0, 2.0), eval("xs.reversed().take(2)"))
        // Computes sum 6.0 times size 3, divided by the element at index 2, which is 3.0: 18 / 3 =
        // 6.0.
        assertEquals(6.0, eval("xs.sum() * xs.size / xs.get(2)"))
    }

    @Test
    fun `lambdas are values`() {
        // The returned lambda is cast to a plain Kotlin function type. It captures x = 1.0 from
        // the constants, so 2 + 3 + 1 = 6.
        @Suppress("UNCHECKED_CAST")
        val add = eval("{ a, b -> a + b + x }", "x" to 1.0) as (Any?, Any?) -> Any?
        assertEquals(6.0, add(2.0, 3.0))
        assertEquals(listOf(2.0, 3.0, 4.0), eval("xs.map({ it + 1 })"))
    }

    @Test
    fun `names resolve through nested context functions`() {
        // frame resolves "frame" and "parent" itself and passes other names to selector; parent
        // answers "t" and otherwise asks selector too. So `frame + base + parent.t` = 2 + 10 +
        // 0.25 = 12.25, and `parent.base` finds 10 through parent's fallback.
        val selector = { n: String -> if (n == "base") 10.0 else null }
        val parent = { n: String -> if (n == "t") 0.25 else selector(n) }
        val frame: (String) -> Any? = { n -> if (n == "frame") 2.0 else if (n == "parent") parent else selector(n) }
        assertEquals("x12.25", evaluateTypedExpression("\"x\" + (frame + base + parent.t)", frame))
        assertEquals(10.0, evaluateTypedExpression("parent.base", frame))
        // The argument name x is checked before frame is asked, so f(4.0) = 4 * 2 + 0.25 = 8.25.
        val f = "x * frame + parent.t".compileFunction1OrNull<Double, Any?>("x", frame)!!
        assertEquals(8.25, f(4.0))
    }

    @Test
    fun `errors are clear`() {
        // Three error paths are expected. An unknown name and a bad operand type throw
        // IllegalArgumentException. A syntax error throws KeyLangSyntaxException from
        // evaluateTypedExpression. compileFunction1OrNull turns a syntax error into null.
        assertEquals("unknown name y", assertFailsWith<IllegalArgumentException> { eval("1 + y") }.message)
        assertFailsWith<KeyLangSyntaxException> { evaluateTypedExpression("1 +", { null }) }
        assertNull("x *".compileFunction1OrNull<Double, Any?>("x") { null })
        assertFailsWith<IllegalArgumentException> { eval("\"a\" - 1") }
    }
}
