/*
 * Checks the generated KeyLang parser: each form of expression must build the expected tree of
 * rule contexts, and bad input must raise KeyLangSyntaxException with its position. Each tree is
 * walked twice, once by a listener and once by a visitor. Both are dynamic Proxy objects over the
 * generated interfaces, so every enterX, exitX and visitX call is caught without writing each
 * method out. Both walks record context names in pre-order and must give the same string, which
 * starts with ExpressionRoot.
 */
package org.pelvilin.extra.expressions.parser

import org.antlr.v4.kotlinruntime.ParserRuleContext
import org.antlr.v4.kotlinruntime.tree.ParseTree
import org.antlr.v4.kotlinruntime.tree.ParseTreeWalker
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class KeyLangParserTest {
    /**
     * Starts from the expressionRoot rule; the second test shows that a syntax error surfaces here
     * as KeyLangSyntaxException.
     */
    private fun root(text: String) = KeyLangParser(KeyLangLexer(text)).expressionRoot()

    /** Context names in pre-order as seen by enterX of a listener walk; exitX must close them in order. */
    private fun listenerNames(tree: ParseTree): List<String> {
        val names = mutableListOf<String>()
        // Stack of contexts that have been entered but not yet exited; each exit pops it, which
        // checks that the walk nests properly.
        val open = ArrayDeque<String>()
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(KeyLangParserListener::class.java)) { _, m, args ->
            val name = m.name.removePrefix("enter").removePrefix("exit")
            // Keeping only calls whose name lost an enter or exit prefix drops visitTerminal,
            // visitErrorNode and Object methods; enterEveryRule and exitEveryRule are dropped by
            // name.
            if (name != m.name && name != "EveryRule" && args != null) {
                // Ties each method to its alternative: enterIntLiteral must receive an
                // IntLiteralContext.
                assertEquals(name + "Context", args[0].javaClass.simpleName)
                // Enters push and record the name, exits must pop the same name, so exits come in
                // reverse order of their enters.
                if (m.name.startsWith("enter")) open.addLast(name).also { names += name } else assertEquals(open.removeLast(), name)
            }
            null
        } as KeyLangParserListener
        ParseTreeWalker.DEFAULT.walk(listener, tree)
        assertTrue(open.isEmpty())
        return names
    }

    /** Context names in pre-order as seen by visitX of a visitor that descends into every child. */
    private fun visitorNames(tree: ParseTree): List<String> {
        val names = mutableListOf<String>()
        // lateinit lets the handler refer to the proxy it is creating, so it can send each child
        // back through it.
        lateinit var visitor: KeyLangParserVisitor<Any?>
        visitor = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(KeyLangParserVisitor::class.java)) { _, m, args ->
            val name = m.name.removePrefix("visit")
            // Terminal nodes are not ParserRuleContext, so tokens are skipped; visitChildren is
            // excluded so that a node is not counted twice.
            if (args?.getOrNull(0) is ParserRuleContext && name != "Children") {
                assertEquals(name + "Context", args[0].javaClass.simpleName)
                names += name
                (args[0] as ParserRuleContext).children?.forEach { it.accept(visitor) }
            }
            null
        } as KeyLangParserVisitor<Any?>
        tree.accept(visitor)
        return names
    }

    @Test
    fun `every context form reaches its listener and visitor methods`() {
        val cases = mutableMapOf(
            "1 + 2.5 * 3" to "BinaryOperation2 IntLiteral BinaryOperation1 DecimalLiteral IntLiteral",
            "\"s\" + [a, b][0]" to "BinaryOperation2 StringLiteral StringLiteralContent IndexExpression ListLiteral ValueReference ValueReference IntLiteral",
            "-x.p < 1 && !(y) || z" to "JoinOperation JoinOperation ComparisonOperation MinusExpression PropReference ValueReference IntLiteral NegateExpression ParenExpression ValueReference ValueReference",
            "c ? 0..n - 1 : d ? \"\" : e" to "TernaryExpression ValueReference RangeExpression IntLiteral BinaryOperation2 ValueReference IntLiteral TernaryExpression ValueReference StringLiteral ValueReference",
            "xs.map { it * 2 }" to "MemberFunctionCall0LambdaExpression ValueReference FunctionLiteral BinaryOperation1 ValueReference IntLiteral",
            "{ a, b -> a }" to "LambdaExpression FunctionLiteral ValueReference",
            "fcurves[\"offset-0\"]" to "IndexExpression ValueReference StringLiteral StringLiteralContent",
        )
        // For n = 2 the text is "f(a, a)" with two ValueReference children, because the function
        // name is not itself a ValueReference node; forms exist up to five arguments.
        for (n in 0..5) cases["f(" + List(n) { "a" }.joinToString() + ")"] = "FunctionCall${n}Expression" + " ValueReference".repeat(n)
        // The receiver r adds one ValueReference ahead of the arguments; member calls are tested
        // up to four arguments.
        for (n in 0..4) cases["r.m(" + List(n) { "a" }.joinToString() + ")"] = "MemberFunctionCall${n}Expression ValueReference" + " ValueReference".repeat(n)
        for ((text, expected) in cases) {
            val tree = root(text)
            // The text is passed as the assertion message, so a failure names the case that broke.
            assertEquals("ExpressionRoot $expected", listenerNames(tree).joinToString(" "), text)
            assertEquals("ExpressionRoot $expected", visitorNames(tree).joinToString(" "), text)
        }
        // The text has a leading newline and a blank line between a and b, yet only two Line
        // contexts are expected, so blank lines give none.
        val file = KeyLangParser(KeyLangLexer("\na\n\nb")).keyLangFile()
        val expected = "KeyLangFile Line ExpressionStatement ValueReference Line ExpressionStatement ValueReference"
        assertEquals(expected, listenerNames(file).joinToString(" "))
        assertEquals(expected, visitorNames(file).joinToString(" "))
    }

    @Test
    fun `bad input reports a syntax error with its position`() {
        // Positions are a 1-based line and a 0-based column: "(x\n  + )" fails at 2:4, the ")".
        // Six arguments to f fail at 1:1 and five to r.m fail at 1:3, in each case the "(".
        val cases = mapOf(
            "1 +" to "line 1:3", "(1" to "line 1:2", "1 2" to "line 1:2", "a.(b)" to "line 1:2", "#" to "line 1:0",
            "\"abc" to "line 1:4", "(x\n  + )" to "line 2:4", "f(1, 2, 3, 4, 5, 6)" to "line 1:1", "r.m(1, 2, 3, 4, 5)" to "line 1:3",
        )
        for ((text, position) in cases) {
            val e = assertFailsWith<KeyLangSyntaxException>(text) { root(text) }
            // Only the prefix is checked, so the rest of the message may vary.
            assertTrue(e.message!!.startsWith(position), "$text: ${e.message}")
        }
    }
}
