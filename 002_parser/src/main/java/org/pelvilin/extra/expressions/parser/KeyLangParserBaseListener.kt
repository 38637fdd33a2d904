package org.pelvilin.extra.expressions.parser

import org.antlr.v4.kotlinruntime.ParserRuleContext
import org.antlr.v4.kotlinruntime.tree.ErrorNode
import org.antlr.v4.kotlinruntime.tree.TerminalNode

/**
 * This class provides an empty implementation of {@link KeyLangParserListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
open class KeyLangParserBaseListener : KeyLangParserListener {
    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterKeyLangFile(ctx: KeyLangParser.KeyLangFileContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitKeyLangFile(ctx: KeyLangParser.KeyLangFileContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterLine(ctx: KeyLangParser.LineContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitLine(ctx: KeyLangParser.LineContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterExpressionStatement(ctx: KeyLangParser.ExpressionStatementContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitExpressionStatement(ctx: KeyLangParser.ExpressionStatementContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterRangeExpression(ctx: KeyLangParser.RangeExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitRangeExpression(ctx: KeyLangParser.RangeExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterExpressionRoot(ctx: KeyLangParser.ExpressionRootContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitExpressionRoot(ctx: KeyLangParser.ExpressionRootContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterFunctionLiteral(ctx: KeyLangParser.FunctionLiteralContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitFunctionLiteral(ctx: KeyLangParser.FunctionLiteralContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterDecimalLiteral(ctx: KeyLangParser.DecimalLiteralContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitDecimalLiteral(ctx: KeyLangParser.DecimalLiteralContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterBinaryOperation2(ctx: KeyLangParser.BinaryOperation2Context) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitBinaryOperation2(ctx: KeyLangParser.BinaryOperation2Context) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterMemberFunctionCall3Expression(ctx: KeyLangParser.MemberFunctionCall3ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitMemberFunctionCall3Expression(ctx: KeyLangParser.MemberFunctionCall3ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterFunctionCall1Expression(ctx: KeyLangParser.FunctionCall1ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitFunctionCall1Expression(ctx: KeyLangParser.FunctionCall1ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterMinusExpression(ctx: KeyLangParser.MinusExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitMinusExpression(ctx: KeyLangParser.MinusExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterValueReference(ctx: KeyLangParser.ValueReferenceContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitValueReference(ctx: KeyLangParser.ValueReferenceContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterBinaryOperation1(ctx: KeyLangParser.BinaryOperation1Context) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitBinaryOperation1(ctx: KeyLangParser.BinaryOperation1Context) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterListLiteral(ctx: KeyLangParser.ListLiteralContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitListLiteral(ctx: KeyLangParser.ListLiteralContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterMemberFunctionCall1Expression(ctx: KeyLangParser.MemberFunctionCall1ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitMemberFunctionCall1Expression(ctx: KeyLangParser.MemberFunctionCall1ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterParenExpression(ctx: KeyLangParser.ParenExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitParenExpression(ctx: KeyLangParser.ParenExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterFunctionCall3Expression(ctx: KeyLangParser.FunctionCall3ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitFunctionCall3Expression(ctx: KeyLangParser.FunctionCall3ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterIndexExpression(ctx: KeyLangParser.IndexExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitIndexExpression(ctx: KeyLangParser.IndexExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterNegateExpression(ctx: KeyLangParser.NegateExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitNegateExpression(ctx: KeyLangParser.NegateExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterMemberFunctionCall0LambdaExpression(ctx: KeyLangParser.MemberFunctionCall0LambdaExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitMemberFunctionCall0LambdaExpression(ctx: KeyLangParser.MemberFunctionCall0LambdaExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterComparisonOperation(ctx: KeyLangParser.ComparisonOperationContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitComparisonOperation(ctx: KeyLangParser.ComparisonOperationContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterLambdaExpression(ctx: KeyLangParser.LambdaExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitLambdaExpression(ctx: KeyLangParser.LambdaExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterFunctionCall2Expression(ctx: KeyLangParser.FunctionCall2ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitFunctionCall2Expression(ctx: KeyLangParser.FunctionCall2ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterMemberFunctionCall4Expression(ctx: KeyLangParser.MemberFunctionCall4ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitMemberFunctionCall4Expression(ctx: KeyLangParser.MemberFunctionCall4ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterIntLiteral(ctx: KeyLangParser.IntLiteralContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitIntLiteral(ctx: KeyLangParser.IntLiteralContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterFunctionCall4Expression(ctx: KeyLangParser.FunctionCall4ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitFunctionCall4Expression(ctx: KeyLangParser.FunctionCall4ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterJoinOperation(ctx: KeyLangParser.JoinOperationContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitJoinOperation(ctx: KeyLangParser.JoinOperationContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterPropReference(ctx: KeyLangParser.PropReferenceContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitPropReference(ctx: KeyLangParser.PropReferenceContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterMemberFunctionCall2Expression(ctx: KeyLangParser.MemberFunctionCall2ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitMemberFunctionCall2Expression(ctx: KeyLangParser.MemberFunctionCall2ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterFunctionCall5Expression(ctx: KeyLangParser.FunctionCall5ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitFunctionCall5Expression(ctx: KeyLangParser.FunctionCall5ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterMemberFunctionCall0Expression(ctx: KeyLangParser.MemberFunctionCall0ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitMemberFunctionCall0Expression(ctx: KeyLangParser.MemberFunctionCall0ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterStringLiteral(ctx: KeyLangParser.StringLiteralContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitStringLiteral(ctx: KeyLangParser.StringLiteralContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterTernaryExpression(ctx: KeyLangParser.TernaryExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitTernaryExpression(ctx: KeyLangParser.TernaryExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterFunctionCall0Expression(ctx: KeyLangParser.FunctionCall0ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitFunctionCall0Expression(ctx: KeyLangParser.FunctionCall0ExpressionContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterStringLiteralContent(ctx: KeyLangParser.StringLiteralContentContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitStringLiteralContent(ctx: KeyLangParser.StringLiteralContentContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterEveryRule(ctx: ParserRuleContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitEveryRule(ctx: ParserRuleContext) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun visitTerminal(node: TerminalNode) { }

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun visitErrorNode(node: ErrorNode) { }
}
