/*
 * Runs a visitor over KeyLang parse trees in which each of the 35 rule context kinds is handled by
 * passing the node straight to visitChildren, so a subclass overrides only the node kinds it cares
 * about and inherits a full walk for the rest. A call such as visit(tree) dispatches to the
 * matching visitX method, which then descends into each child in order. The base class's
 * aggregateResult folds the children's results together, and the walk stops early if
 * shouldVisitNextChild returns false. An overriding method takes over that subtree and must call
 * visitChildren itself to keep descending.
 */
package org.pelvilin.extra.expressions.parser

import org.antlr.v4.kotlinruntime.tree.AbstractParseTreeVisitor

/**
 * Each of the visitor's 35 methods has a body here, so a subclass needs to override only those
 * whose result it uses, and it gets one value of type T per node.
 */
public abstract class KeyLangParserBaseVisitor<T> : AbstractParseTreeVisitor<T>(), KeyLangParserVisitor<T> {
	/**
	 * A whole file starts here. Without an override, the result is what aggregateResult makes of
	 * the children's results, which by default is just the last child's result, so the values of
	 * earlier lines are dropped.
	 */
	public override fun visitKeyLangFile(ctx: KeyLangParser.KeyLangFileContext): T = visitChildren(ctx)

	public override fun visitLine(ctx: KeyLangParser.LineContext): T = visitChildren(ctx)

	public override fun visitExpressionStatement(ctx: KeyLangParser.ExpressionStatementContext): T = visitChildren(ctx)

	public override fun visitRangeExpression(ctx: KeyLangParser.RangeExpressionContext): T = visitChildren(ctx)

	public override fun visitExpressionRoot(ctx: KeyLangParser.ExpressionRootContext): T = visitChildren(ctx)

	public override fun visitFunctionLiteral(ctx: KeyLangParser.FunctionLiteralContext): T = visitChildren(ctx)

	public override fun visitDecimalLiteral(ctx: KeyLangParser.DecimalLiteralContext): T = visitChildren(ctx)

	/**
	 * Token children are visited too, and visitTerminal yields defaultResult for them. So when a
	 * node's last child is a token, the default walk returns that value rather than any operand's,
	 * and an operand-based value needs an override.
	 */
	public override fun visitBinaryOperation2(ctx: KeyLangParser.BinaryOperation2Context): T = visitChildren(ctx)

	public override
	fun visitMemberFunctionCall3Expression(ctx: KeyLangParser.MemberFunctionCall3ExpressionContext): T = visitChildren(ctx)

	public override fun visitFunctionCall1Expression(ctx: KeyLangParser.FunctionCall1ExpressionContext): T = visitChildren(ctx)

	public override fun visitMinusExpression(ctx: KeyLangParser.MinusExpressionContext): T = visitChildren(ctx)

	public override fun visitValueReference(ctx: KeyLangParser.ValueReferenceContext): T = visitChildren(ctx)

	public override fun visitBinaryOperation1(ctx: KeyLangParser.BinaryOperation1Context): T = visitChildren(ctx)

	public override fun visitListLiteral(ctx: KeyLangParser.ListLiteralContext): T = visitChildren(ctx)

	public override
	fun visitMemberFunctionCall1Expression(ctx: KeyLangParser.MemberFunctionCall1ExpressionContext): T = visitChildren(ctx)

	public override fun visitParenExpression(ctx: KeyLangParser.ParenExpressionContext): T = visitChildren(ctx)

	public override fun visitFunctionCall3Expression(ctx: KeyLangParser.FunctionCall3ExpressionContext): T = visitChildren(ctx)

	public override fun visitIndexExpression(ctx: KeyLangParser.IndexExpressionContext): T = visitChildren(ctx)

	public override fun visitNegateExpression(ctx: KeyLangParser.NegateExpressionContext): T = visitChildren(ctx)

	public override
	fun visitMemberFunctionCall0LambdaExpression(ctx: KeyLangParser.MemberFunctionCall0LambdaExpressionContext): T = visitChildren(ctx)

	public override fun visitComparisonOperation(ctx: KeyLangParser.ComparisonOperationContext): T = visitChildren(ctx)

	public override fun visitLambdaExpression(ctx: KeyLangParser.LambdaExpressionContext): T = visitChildren(ctx)

	public override fun visitFunctionCall2Expression(ctx: KeyLangParser.FunctionCall2ExpressionContext): T =
		visitChildren(ctx)

	public override
	fun visitMemberFunctionCall4Expression(ctx: KeyLangParser.MemberFunctionCall4ExpressionContext): T = visitChildren(ctx)

	public override fun visitIntLiteral(ctx: KeyLangParser.IntLiteralContext): T = visitChildren(ctx)

	public override fun visitFunctionCall4Expression(ctx: KeyLangParser.FunctionCall4ExpressionContext): T =
		visitChildren(ctx)

	public override fun visitJoinOperation(ctx: KeyLangParser.JoinOperationContext): T = visitChildren(ctx)

	public override fun visitPropReference(ctx: KeyLangParser.PropReferenceContext): T = visitChildren(ctx)

	public override
	fun visitMemberFunctionCall2Expression(ctx: KeyLangParser.MemberFunctionCall2ExpressionContext): T = visitChildren(ctx)

	public override fun visitFunctionCall5Expression(ctx: KeyLangParser.FunctionCall5ExpressionContext): T =
		visitChildren(ctx)

	public override
	fun visitMemberFunctionCall0Expression(ctx: KeyLangParser.MemberFunctionCall0ExpressionContext): T = visitChildren(ctx)

	public override fun visitStringLiteral(ctx: KeyLangParser.StringLiteralContext): T = visitChildren(ctx)

	public override fun visitTernaryExpression(ctx: KeyLangParser.TernaryExpressionContext): T =
		visitChildren(ctx)

	public override fun visitFunctionCall0Expression(ctx: KeyLangParser.FunctionCall0ExpressionContext): T =
		visitChildren(ctx)

	/**
	 * String content nodes are likewise walked only through their children, so their text reaches
	 * a subclass only if it overrides this method or visitTerminal.
	 */
	public override fun visitStringLiteralContent(ctx: KeyLangParser.StringLiteralContentContext): T = visitChildren(ctx)
}
