// Hand-written recursive-descent KeyLang parser on the antlr-kotlin runtime, building the contexts the listener/visitor name.
package org.pelvilin.extra.expressions.parser

import org.antlr.v4.kotlinruntime.ParserRuleContext
import org.antlr.v4.kotlinruntime.Token
import org.antlr.v4.kotlinruntime.tree.ParseTreeListener
import org.antlr.v4.kotlinruntime.tree.ParseTreeVisitor
import org.antlr.v4.kotlinruntime.tree.TerminalNode
import org.antlr.v4.kotlinruntime.tree.TerminalNodeImpl

/**
 * Grammar, loosest binding first:
 * ```
 * keyLangFile    : NEWLINE* (line NEWLINE*)* EOF ;
 * line           : statement (NEWLINE | EOF) ;
 * statement      : expression                                  # ExpressionStatement ;
 * expressionRoot : NEWLINE* expression NEWLINE* EOF ;
 * expression     : expression '?' expression ':' expression    # TernaryExpression (right-assoc)
 *                | expression ('||' | '&&') expression         # JoinOperation (&& binds tighter)
 *                | expression ('=='|'!='|'<'|'<='|'>'|'>=') expression # ComparisonOperation
 *                | expression '..' expression                  # RangeExpression
 *                | expression ('+'|'-') expression             # BinaryOperation2
 *                | expression ('*'|'/'|'%') expression         # BinaryOperation1
 *                | '-' expression  # MinusExpression  |  '!' expression  # NegateExpression
 *                | expression '.' ID '(' (expression (',' expression)*)? ')' # MemberFunctionCall0..4Expression
 *                | expression '.' ID functionLiteral           # MemberFunctionCall0LambdaExpression
 *                | expression '.' ID  # PropReference  |  expression '[' expression ']'  # IndexExpression
 *                | '(' expression ')'                          # ParenExpression
 *                | ID '(' (expression (',' expression)*)? ')'  # FunctionCall0..5Expression
 *                | ID # ValueReference | INTLIT # IntLiteral | DECLIT # DecimalLiteral
 *                | '"' stringLiteralContent? '"'               # StringLiteral
 *                | '[' (expression (',' expression)*)? ']'     # ListLiteral
 *                | functionLiteral                             # LambdaExpression ;
 * functionLiteral      : '{' (ID (',' ID)* '->')? expression '}' ;
 * stringLiteralContent : STRING_CONTENT ;
 * ```
 * Errors throw [KeyLangSyntaxException] with the position of the offending token.
 */
class KeyLangParser(private val tokens: List<Token>) {
    /**
     * The recursive-descent methods below index this list directly and stop only on an EOF token,
     * so the list must end with one: next() never moves past EOF, and every loop ends when it is
     * reached.
     */
    constructor(lexer: KeyLangLexer) : this(lexer.allTokens())

    /** Base of every KeyLang context; the named subclasses dispatch to the listener and visitor. */
    open class KeyLangContext : ParserRuleContext() {
        // With these no-op defaults and visitChildren in dispatch, the unlabelled base contexts
        // (StatementContext, ExpressionContext) add nothing to a walk or visit. Their children are
        // still reached.
        open fun enter(listener: KeyLangParserListener) {}
        open fun exit(listener: KeyLangParserListener) {}
        open fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitChildren(this)

        // Only a KeyLangParserListener gets the rule-specific enter/exit callbacks; any other
        // ParseTreeListener passes through this method without effect.
        override fun enterRule(listener: ParseTreeListener) {
            if (listener is KeyLangParserListener) enter(listener)
        }

        override fun exitRule(listener: ParseTreeListener) {
            if (listener is KeyLangParserListener) exit(listener)
        }

        // A KeyLangParserVisitor is routed through dispatch to its labelled visit method; any
        // other visitor falls back to visiting the children.
        override fun <T> accept(visitor: ParseTreeVisitor<out T>): T =
            if (visitor is KeyLangParserVisitor<out T>) dispatch(visitor) else visitor.visitChildren(this)

        // Returns only direct ExpressionContext children, in source order. Commas, operators and
        // brackets are terminal nodes and are skipped. For `a ? b : c` this gives [a, b, c]. For
        // `r.f(x, y)` it gives [r, x, y], so the receiver is index 0 and the arguments start at 1.
        fun expression(): List<ExpressionContext> = children.orEmpty().filterIsInstance<ExpressionContext>()
        // Throws IndexOutOfBoundsException when the context has i or fewer expression children.
        fun expression(i: Int): ExpressionContext = expression()[i]
        // ID tokens are looked up among direct children only. In `{ a, b -> a + b }` ID(0) is a
        // and ID(1) is b. In a member call the member name is the only direct ID, because the
        // receiver sits inside its own context. The result is null when there is no such token.
        fun ID(): TerminalNode? = getToken(KeyLangLexer.ID, 0)
        fun ID(i: Int): TerminalNode? = getToken(KeyLangLexer.ID, i)
        fun IDs(): List<TerminalNode> = getTokens(KeyLangLexer.ID)
    }

    /**
     * The children are the NEWLINE tokens of blank lines, LineContexts and a final EOF; line()
     * drops the terminal nodes.
     */
    class KeyLangFileContext : KeyLangContext() {
        fun line(): List<LineContext> = children.orEmpty().filterIsInstance<LineContext>()
        override fun enter(listener: KeyLangParserListener) = listener.enterKeyLangFile(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitKeyLangFile(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitKeyLangFile(this)
    }

    /**
     * keyLangFile always adds the statement first and its terminating NEWLINE or EOF token second,
     * so the first child is the statement. On a LineContext built without children, children!!
     * throws.
     */
    class LineContext : KeyLangContext() {
        fun statement(): StatementContext = children!!.first() as StatementContext
        override fun enter(listener: KeyLangParserListener) = listener.enterLine(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitLine(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitLine(this)
    }

    /** The statement rule; only its labelled alternatives have listener/visitor methods. */
    open class StatementContext : KeyLangContext()

    /**
     * This is the only statement alternative the parser builds; its single child is the parsed
     * expression.
     */
    class ExpressionStatementContext : StatementContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterExpressionStatement(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitExpressionStatement(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitExpressionStatement(this)
    }

    /**
     * The children are leading NEWLINE tokens, one expression, trailing NEWLINE tokens and EOF;
     * expression(0) reaches the expression whatever newlines surround it.
     */
    class ExpressionRootContext : KeyLangContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterExpressionRoot(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitExpressionRoot(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitExpressionRoot(this)
    }

    /**
     * The children are '{', the parameter IDs separated by comma tokens, '->', the body expression
     * and '}'. The parameter part is present only when the text has an arrow, so IDs() gives the
     * parameters and expression(0) the body.
     */
    class FunctionLiteralContext : KeyLangContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterFunctionLiteral(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitFunctionLiteral(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitFunctionLiteral(this)
    }

    /**
     * Holds exactly one STRING_CONTENT token as its child.
     */
    class StringLiteralContentContext : KeyLangContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterStringLiteralContent(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitStringLiteralContent(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitStringLiteralContent(this)
    }

    /** The expression rule; only its labelled alternatives have listener/visitor methods. */
    open class ExpressionContext : KeyLangContext() {
        /** The operator token of a binary operation (its second child). */
        val op: Token get() = (getChild(1) as TerminalNode).symbol
    }

    /**
     * The single child is the INTLIT token.
     */
    class IntLiteralContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterIntLiteral(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitIntLiteral(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitIntLiteral(this)
    }

    /**
     * The single child is the DECLIT token.
     */
    class DecimalLiteralContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterDecimalLiteral(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitDecimalLiteral(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitDecimalLiteral(this)
    }

    class StringLiteralContext : ExpressionContext() {
        /**
         * Null for an empty string literal: primary adds a content context only when a
         * STRING_CONTENT token follows the opening quote.
         */
        fun stringLiteralContent(): StringLiteralContentContext? =
            children.orEmpty().filterIsInstance<StringLiteralContentContext>().firstOrNull()
        override fun enter(listener: KeyLangParserListener) = listener.enterStringLiteral(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitStringLiteral(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitStringLiteral(this)
    }

    /**
     * The children are '[', the elements with comma tokens between them, and ']'; expression() is
     * empty for `[]`.
     */
    class ListLiteralContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterListLiteral(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitListLiteral(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitListLiteral(this)
    }

    /**
     * The single child is the ID token; ID() gives the referenced name.
     */
    class ValueReferenceContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterValueReference(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitValueReference(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitValueReference(this)
    }

    /**
     * The children are the receiver expression, '.' and the property ID. Chained accesses nest
     * left to right, so `a.b.c` is PropReference(PropReference(a, b), c).
     */
    class PropReferenceContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterPropReference(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitPropReference(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitPropReference(this)
    }

    /**
     * The children are the receiver, '[', the index expression and ']'; expression(0) is the
     * receiver and expression(1) the index.
     */
    class IndexExpressionContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterIndexExpression(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitIndexExpression(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitIndexExpression(this)
    }

    /**
     * Keeps the parentheses as terminal children around expression(0), so explicit grouping stays
     * visible in the tree.
     */
    class ParenExpressionContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterParenExpression(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitParenExpression(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitParenExpression(this)
    }

    /**
     * The digit in these class names is the argument count. The children are the function ID, '(',
     * the arguments with comma tokens between them, and ')'. For example `max(1, 5)` yields
     * FunctionCall2ExpressionContext with expression() = [1, 5].
     */
    class FunctionCall0ExpressionContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterFunctionCall0Expression(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitFunctionCall0Expression(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitFunctionCall0Expression(this)
    }

    class FunctionCall1ExpressionContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterFunctionCall1Expression(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitFunctionCall1Expression(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitFunctionCall1Expression(this)
    }

    class FunctionCall2ExpressionContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterFunctionCall2Expression(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitFunctionCall2Expression(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitFunctionCall2Expression(this)
    }

    class FunctionCall3ExpressionContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterFunctionCall3Expression(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitFunctionCall3Expression(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitFunctionCall3Expression(this)
    }

    class FunctionCall4ExpressionContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterFunctionCall4Expression(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitFunctionCall4Expression(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitFunctionCall4Expression(this)
    }

    class FunctionCall5ExpressionContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterFunctionCall5Expression(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitFunctionCall5Expression(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitFunctionCall5Expression(this)
    }

    /**
     * The digit counts the arguments after the receiver. The children are receiver, '.', member
     * ID, '(', the arguments and commas, and ')'. So `xs.get(2)` is MemberFunctionCall1 with
     * expression(0) = xs and expression(1) = 2.
     */
    class MemberFunctionCall0ExpressionContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterMemberFunctionCall0Expression(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitMemberFunctionCall0Expression(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitMemberFunctionCall0Expression(this)
    }

    class MemberFunctionCall1ExpressionContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterMemberFunctionCall1Expression(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitMemberFunctionCall1Expression(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitMemberFunctionCall1Expression(this)
    }

    class MemberFunctionCall2ExpressionContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterMemberFunctionCall2Expression(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitMemberFunctionCall2Expression(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitMemberFunctionCall2Expression(this)
    }

    class MemberFunctionCall3ExpressionContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterMemberFunctionCall3Expression(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitMemberFunctionCall3Expression(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitMemberFunctionCall3Expression(this)
    }

    class MemberFunctionCall4ExpressionContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterMemberFunctionCall4Expression(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitMemberFunctionCall4Expression(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitMemberFunctionCall4Expression(this)
    }

    class MemberFunctionCall0LambdaExpressionContext : ExpressionContext() {
        /**
         * postfix adds the function literal as the last child, after receiver, '.' and the member
         * ID.
         */
        fun functionLiteral(): FunctionLiteralContext = children!!.last() as FunctionLiteralContext
        override fun enter(listener: KeyLangParserListener) = listener.enterMemberFunctionCall0LambdaExpression(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitMemberFunctionCall0LambdaExpression(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitMemberFunctionCall0LambdaExpression(this)
    }

    class LambdaExpressionContext : ExpressionContext() {
        /**
         * The lambda value has the function literal as its only child.
         */
        fun functionLiteral(): FunctionLiteralContext = children!!.first() as FunctionLiteralContext
        override fun enter(listener: KeyLangParserListener) = listener.enterLambdaExpression(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitLambdaExpression(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitLambdaExpression(this)
    }

    /**
     * The children are the '-' token and the operand, which is expression(0).
     */
    class MinusExpressionContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterMinusExpression(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitMinusExpression(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitMinusExpression(this)
    }

    /**
     * The children are the '!' token and the operand, which is expression(0).
     */
    class NegateExpressionContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterNegateExpression(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitNegateExpression(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitNegateExpression(this)
    }

    /**
     * Covers '*', '/' and '%' at one level; the op token tells them apart. Left-associative loops
     * nest so that `7 % 4 / 2` is (7 % 4) / 2.
     */
    class BinaryOperation1Context : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterBinaryOperation1(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitBinaryOperation1(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitBinaryOperation1(this)
    }

    /**
     * Covers '+' and '-' at one level; `10 - 4 - 3` is built as (10 - 4) - 3.
     */
    class BinaryOperation2Context : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterBinaryOperation2(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitBinaryOperation2(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitBinaryOperation2(this)
    }

    /**
     * Covers all six comparison operators; the op token is the second child.
     */
    class ComparisonOperationContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterComparisonOperation(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitComparisonOperation(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitComparisonOperation(this)
    }

    /**
     * Used for both '||' and '&&'. Precedence shows only in the nesting: `a || b && c` becomes
     * Join(a, ||, Join(b, &&, c)). Read op to tell the two apart.
     */
    class JoinOperationContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterJoinOperation(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitJoinOperation(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitJoinOperation(this)
    }

    /**
     * The children are the lower bound, '..' and the upper bound, each an additive expression.
     */
    class RangeExpressionContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterRangeExpression(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitRangeExpression(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitRangeExpression(this)
    }

    /**
     * The children are condition, '?', then-branch, ':', else-branch; expression(0), (1) and (2)
     * reach the three operands.
     */
    class TernaryExpressionContext : ExpressionContext() {
        override fun enter(listener: KeyLangParserListener) = listener.enterTernaryExpression(this)
        override fun exit(listener: KeyLangParserListener) = listener.exitTernaryExpression(this)
        override fun <T> dispatch(visitor: KeyLangParserVisitor<out T>): T = visitor.visitTernaryExpression(this)
    }

    // ---- recursive descent ----

    private var p = 0
    /**
     * The current token. It stays inside the list because next() never advances past EOF.
     */
    private val token get() = tokens[p]

    /**
     * Matches operators by the token type the lexer assigns to the given text, not by comparing
     * token text.
     */
    private fun at(op: String) = token.type == KeyLangLexer.operatorType(op)

    /**
     * Reports the line and column of the current token. EOF is shown as `<EOF>`, so parsing `1 +`
     * as an expression ends with "mismatched input, expecting an expression at <EOF>".
     */
    private fun fail(message: String): Nothing {
        val text = if (token.type == Token.EOF) "<EOF>" else "'${token.text}'"
        throw KeyLangSyntaxException(token.line, token.charPositionInLine, "$message at $text")
    }

    /** Consumes the current token (EOF is never passed) and returns it. */
    private fun next(): Token = token.also { if (it.type != Token.EOF) p++ }

    /**
     * Consumes and returns the operator token when it is current; otherwise throws at the current
     * token.
     */
    private fun expect(op: String): Token = if (at(op)) next() else fail("expecting '$op'")

    /**
     * Same as expect, but matches a raw token type and names it with the given description in the
     * message.
     */
    private fun expectType(type: Int, what: String): Token = if (token.type == type) next() else fail("expecting $what")

    /** Adds rule contexts and tokens as children, in order, and returns the context. */
    private fun <C : ParserRuleContext> C.add(vararg items: Any): C {
        // Each rule context gets this context as parent and becomes a child. A token is wrapped in
        // a TerminalNodeImpl. A List is flattened recursively, which is how the mixed
        // expression/comma lists from commaList become children in order. start is taken from the
        // first item that has one. stop follows the last item, and a child context without a stop
        // keeps the previous value. A null list element throws, and items of other types are
        // ignored.
        for (item in items) {
            when (item) {
                is ParserRuleContext -> { item.setParent(this); addChild(item); if (start == null) start = item.start; stop = item.stop ?: stop }
                is Token -> { addChild(TerminalNodeImpl(item).also { it.setParent(this) }); if (start == null) start = item; stop = item }
                is List<*> -> item.forEach { add(it!!) }
            }
        }
        // Returning the receiver lets each context be created and filled in one chained
        // expression.
        return this
    }

    /**
     * Builds the whole-file tree one line at a time, with the same recursive-descent methods that
     * expressionRoot uses.
     */
    fun keyLangFile(): KeyLangFileContext {
        val file = KeyLangFileContext()
        // The loop ends only on EOF. Blank NEWLINE tokens between statements become direct
        // children of the file rather than lines.
        while (token.type != Token.EOF) {
            if (token.type == KeyLangLexer.NEWLINE) {
                file.add(next())
                continue
            }
            val statement = ExpressionStatementContext().add(expression())
            // Each statement must be followed by NEWLINE or EOF: for `1 2` the expression stops
            // before `2` and this throws "extraneous input at '2'".
            if (token.type != KeyLangLexer.NEWLINE && token.type != Token.EOF) fail("extraneous input")
            // When the last line ends at EOF, next() returns the EOF token without advancing. That
            // EOF becomes the line's terminator, and the loop then ends.
            file.add(LineContext().add(statement, next()))
        }
        // Adds the EOF token as the file's last child; after a line that ended at EOF, the same
        // token appears twice in the tree.
        return file.add(token)
    }

    /**
     * Parses one expression with optional blank lines around it, and requires everything after
     * them to be EOF.
     */
    fun expressionRoot(): ExpressionRootContext {
        val root = ExpressionRootContext()
        while (token.type == KeyLangLexer.NEWLINE) root.add(next())
        root.add(expression())
        while (token.type == KeyLangLexer.NEWLINE) root.add(next())
        // Rejects any leftover tokens. For example `1..2..3` stops after the first range, because
        // ranges do not chain, and fails here at the second '..'.
        if (token.type != Token.EOF) fail("extraneous input")
        return root.add(token)
    }

    /**
     * The ternary is the loosest-binding level, so every full expression starts there.
     */
    fun expression(): ExpressionContext = ternary()

    private fun ternary(): ExpressionContext {
        // The condition is parsed at the '||' level, so a ternary used as a condition needs
        // parentheses.
        val condition = or()
        if (!at("?")) return condition
        // Both branches recurse into ternary, which makes the operator right-associative. `a ? b :
        // c ? d : e` becomes Ternary(a, b, Ternary(c, d, e)), and `a ? b ? c : d : e` also parses.
        return TernaryExpressionContext().add(condition, next(), ternary(), expect(":"), ternary())
    }

    /**
     * Left-associative: each '||' wraps everything parsed so far as the left operand, with an '&&'
     * chain on the right.
     */
    private fun or(): ExpressionContext {
        var left = and()
        while (at("||")) left = JoinOperationContext().add(left, next(), and())
        return left
    }

    /**
     * Binds tighter than '||' because or() calls this method for each operand.
     */
    private fun and(): ExpressionContext {
        var left = comparison()
        while (at("&&")) left = JoinOperationContext().add(left, next(), comparison())
        return left
    }

    /**
     * Comparisons chain left to right: `1 < 2 == true` becomes Comparison(Comparison(1 < 2), ==,
     * true). The lexer must give '<' and '<=' separate token types for at() to tell them apart.
     */
    private fun comparison(): ExpressionContext {
        var left = range()
        while (listOf("==", "!=", "<", "<=", ">", ">=").any { at(it) }) left = ComparisonOperationContext().add(left, next(), range())
        return left
    }

    /**
     * Not a loop, so at most one '..' is accepted per level; a second one is left to the caller,
     * where it becomes an error.
     */
    private fun range(): ExpressionContext {
        val left = additive()
        return if (at("..")) RangeExpressionContext().add(left, next(), additive()) else left
    }

    /**
     * Left-associative loop: `10 - 4 - 3` is built as (10 - 4) - 3.
     */
    private fun additive(): ExpressionContext {
        var left = multiplicative()
        while (at("+") || at("-")) left = BinaryOperation2Context().add(left, next(), multiplicative())
        return left
    }

    /**
     * Same left-associative pattern for '*', '/' and '%'; each operand is a unary expression, so
     * `-x * 3` is (-x) * 3.
     */
    private fun multiplicative(): ExpressionContext {
        var left = unary()
        while (at("*") || at("/") || at("%")) left = BinaryOperation1Context().add(left, next(), unary())
        return left
    }

    /**
     * Prefix operators recurse, so `--x` nests two MinusExpressions and `!!a` two
     * NegateExpressions. The operand comes from postfix, so `-a.b` negates the whole member
     * access.
     */
    private fun unary(): ExpressionContext = when {
        at("-") -> MinusExpressionContext().add(next(), unary())
        at("!") -> NegateExpressionContext().add(next(), unary())
        else -> postfix()
    }

    /**
     * Applies member accesses, calls, trailing lambdas and indexes left to right until none
     * follows. For example `xs.drop(1).map { ... }` nests the drop call inside the map call.
     */
    private fun postfix(): ExpressionContext {
        var e = primary()
        while (true) {
            e = when {
                at(".") -> {
                    val dot = next()
                    // A '.' must be followed by an identifier; otherwise parsing fails with
                    // "expecting a member name".
                    val name = expectType(KeyLangLexer.ID, "a member name")
                    when {
                        at("(") -> {
                            val (open, args, close) = arguments()
                            // The arity counts only expression items, because the commas are
                            // tokens: `(a, b)` yields [a, ',', b], which is 2. The receiver is not
                            // counted, and a fifth argument throws at the position of '('.
                            when (args.count { it is ExpressionContext }) {
                                0 -> MemberFunctionCall0ExpressionContext()
                                1 -> MemberFunctionCall1ExpressionContext()
                                2 -> MemberFunctionCall2ExpressionContext()
                                3 -> MemberFunctionCall3ExpressionContext()
                                4 -> MemberFunctionCall4ExpressionContext()
                                else -> throw KeyLangSyntaxException(open.line, open.charPositionInLine, "too many arguments to '${name.text}' (at most 4)")
                            }.add(e, dot, name, open, args, close)
                        }
                        // A trailing lambda is accepted only without parentheses. `xs.map({ it + 1
                        // })` instead goes through the '(' branch as MemberFunctionCall1, with a
                        // LambdaExpression argument.
                        at("{") -> MemberFunctionCall0LambdaExpressionContext().add(e, dot, name, functionLiteral())
                        else -> PropReferenceContext().add(e, dot, name)
                    }
                }
                // After an expression, '[' starts an index, not a list literal; the index may be
                // any full expression, ternaries included.
                at("[") -> IndexExpressionContext().add(e, next(), expression(), expect("]"))
                else -> return e
            }
        }
    }

    /** '(' (expression (',' expression)*)? ')': the open token, the arguments and commas, the close token. */
    private fun arguments(): Triple<Token, List<Any>, Token> = Triple(expect("("), commaList(")"), expect(")"))

    /**
     * Returns [] when the closing token follows at once, otherwise expressions alternating with
     * comma tokens. A trailing comma, as in `[1,]`, makes expression() fail at the closing
     * bracket.
     */
    private fun commaList(close: String): List<Any> {
        val items = mutableListOf<Any>()
        if (!at(close)) {
            items += expression()
            while (at(",")) {
                items += next()
                items += expression()
            }
        }
        return items
    }

    /**
     * Parses a brace-delimited function literal. A parameter list is taken only when a lookahead
     * scan finds the arrow form; otherwise the braces hold just the body expression.
     */
    private fun functionLiteral(): FunctionLiteralContext {
        val literal = FunctionLiteralContext().add(expect("{"))
        // Parameters are present when the braces start with ID (',' ID)* '->'
        var q = p
        // This scan moves only the local index q, not p, so nothing is consumed while deciding.
        // For `{ a, b -> ... }` q steps from a past ',' to b. An EOF token is never an ID, so
        // tokens[q + 1] is read only when tokens[q] is an ID that comes before the final EOF.
        while (tokens[q].type == KeyLangLexer.ID && tokens[q + 1].type == KeyLangLexer.operatorType(",")) q += 2
        // Only ID followed by '->' counts as a parameter list. In `{ a + b }` the scan stops at a,
        // because '+' follows, so a starts the body. `{ a, b }` also has no arrow and fails later,
        // at ','.
        if (tokens[q].type == KeyLangLexer.ID && tokens[q + 1].type == KeyLangLexer.operatorType("->")) {
            // Moves the parameter IDs and commas into the literal as tokens, then adds the '->'
            // token itself.
            while (!at("->")) literal.add(next())
            literal.add(next())
        }
        return literal.add(expression(), expect("}"))
    }

    /**
     * Chooses the alternative from the current token alone. No backtracking is done, except the
     * lookahead scan inside functionLiteral.
     */
    private fun primary(): ExpressionContext = when {
        // The parenthesised expression is a full expression, so a ternary or join can appear
        // inside the parentheses.
        at("(") -> ParenExpressionContext().add(next(), expression(), expect(")"))
        at("[") -> ListLiteralContext().add(next(), commaList("]"), expect("]"))
        // A '{' in operand position is a lambda value; after `receiver.name` it is handled by
        // postfix as a trailing lambda instead.
        at("{") -> LambdaExpressionContext().add(functionLiteral())
        token.type == KeyLangLexer.INTLIT -> IntLiteralContext().add(next())
        token.type == KeyLangLexer.DECLIT -> DecimalLiteralContext().add(next())
        // A string is QUOTE_OPEN, an optional STRING_CONTENT, then QUOTE_CLOSE. For `""` no
        // content context is added, and stringLiteralContent() returns null.
        token.type == KeyLangLexer.QUOTE_OPEN -> StringLiteralContext().add(next()).apply {
            if (token.type == KeyLangLexer.STRING_CONTENT) add(StringLiteralContentContext().add(next()))
            add(expectType(KeyLangLexer.QUOTE_CLOSE, "'\"'"))
        }
        // An identifier followed by '(' is a free-function call taking up to five arguments, one
        // more than member calls allow. Without '(', it is a plain name reference.
        token.type == KeyLangLexer.ID -> {
            val name = next()
            if (at("(")) {
                val (open, args, close) = arguments()
                when (args.count { it is ExpressionContext }) {
                    0 -> FunctionCall0ExpressionContext()
                    1 -> FunctionCall1ExpressionContext()
                    2 -> FunctionCall2ExpressionContext()
                    3 -> FunctionCall3ExpressionContext()
                    4 -> FunctionCall4ExpressionContext()
                    5 -> FunctionCall5ExpressionContext()
                    else -> throw KeyLangSyntaxException(open.line, open.charPositionInLine, "too many arguments to '${name.text}' (at most 5)")
                }.add(name, open, args, close)
            } else ValueReferenceContext().add(name)
        }
        else -> fail("mismatched input, expecting an expression")
    }
}
