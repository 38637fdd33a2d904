/*
 * Declares the visitor contract for KeyLang parse trees: one visit method for each of the 35 rule
 * context kinds, each returning a value of type T. A caller normally starts with visit(tree) from
 * ParseTreeVisitor, which sends the node to the matching method here. An implementation decides
 * for each node whether, and in what order, to descend into the children. This lets it evaluate,
 * skip or reorder subtrees, which a listener cannot do.
 */
package org.pelvilin.extra.expressions.parser

import org.antlr.v4.kotlinruntime.tree.ParseTreeVisitor

public interface KeyLangParserVisitor<out T> : ParseTreeVisitor<@UnsafeVariance T> {
	/**
	 * The value returned here stands for the entire tree. A visitor that needs one value per line
	 * must therefore gather those values itself rather than rely on visitChildren, which keeps
	 * only one aggregated result.
	 */
	public abstract fun visitKeyLangFile(ctx: KeyLangParser.KeyLangFileContext): T

	public abstract fun visitLine(ctx: KeyLangParser.LineContext): T

	public abstract fun visitExpressionStatement(ctx: KeyLangParser.ExpressionStatementContext): T

	public abstract fun visitRangeExpression(ctx: KeyLangParser.RangeExpressionContext): T

	public abstract fun visitExpressionRoot(ctx: KeyLangParser.ExpressionRootContext): T

	public abstract fun visitFunctionLiteral(ctx: KeyLangParser.FunctionLiteralContext): T

	public abstract fun visitDecimalLiteral(ctx: KeyLangParser.DecimalLiteralContext): T

	public abstract fun visitBinaryOperation2(ctx: KeyLangParser.BinaryOperation2Context): T

	public abstract
	fun visitMemberFunctionCall3Expression(ctx: KeyLangParser.MemberFunctionCall3ExpressionContext): T

	public abstract fun visitFunctionCall1Expression(ctx: KeyLangParser.FunctionCall1ExpressionContext): T

	public abstract fun visitMinusExpression(ctx: KeyLangParser.MinusExpressionContext): T

	public abstract fun visitValueReference(ctx: KeyLangParser.ValueReferenceContext): T

	public abstract fun visitBinaryOperation1(ctx: KeyLangParser.BinaryOperation1Context): T

	public abstract fun visitListLiteral(ctx: KeyLangParser.ListLiteralContext): T

	public abstract
	fun visitMemberFunctionCall1Expression(ctx: KeyLangParser.MemberFunctionCall1ExpressionContext): T

	public abstract fun visitParenExpression(ctx: KeyLangParser.ParenExpressionContext): T

	public abstract fun visitFunctionCall3Expression(ctx: KeyLangParser.FunctionCall3ExpressionContext): T

	public abstract fun visitIndexExpression(ctx: KeyLangParser.IndexExpressionContext): T

	public abstract fun visitNegateExpression(ctx: KeyLangParser.NegateExpressionContext): T

	public abstract
	fun visitMemberFunctionCall0LambdaExpression(ctx: KeyLangParser.MemberFunctionCall0LambdaExpressionContext): T

	public abstract fun visitComparisonOperation(ctx: KeyLangParser.ComparisonOperationContext): T

	public abstract fun visitLambdaExpression(ctx: KeyLangParser.LambdaExpressionContext): T

	public abstract fun visitFunctionCall2Expression(ctx: KeyLangParser.FunctionCall2ExpressionContext): T

	public abstract
	fun visitMemberFunctionCall4Expression(ctx: KeyLangParser.MemberFunctionCall4ExpressionContext): T

	public abstract fun visitIntLiteral(ctx: KeyLangParser.IntLiteralContext): T

	public abstract fun visitFunctionCall4Expression(ctx: KeyLangParser.FunctionCall4ExpressionContext): T

	public abstract fun visitJoinOperation(ctx: KeyLangParser.JoinOperationContext): T

	public abstract fun visitPropReference(ctx: KeyLangParser.PropReferenceContext): T

	public abstract
	fun visitMemberFunctionCall2Expression(ctx: KeyLangParser.MemberFunctionCall2ExpressionContext): T

	public abstract fun visitFunctionCall5Expression(ctx: KeyLangParser.FunctionCall5ExpressionContext): T

	public abstract
	fun visitMemberFunctionCall0Expression(ctx: KeyLangParser.MemberFunctionCall0ExpressionContext): T

	public abstract fun visitStringLiteral(ctx: KeyLangParser.StringLiteralContext): T

	public abstract fun visitTernaryExpression(ctx: KeyLangParser.TernaryExpressionContext): T

	public abstract fun visitFunctionCall0Expression(ctx: KeyLangParser.FunctionCall0ExpressionContext): T

	/**
	 * Each method takes the exact context subclass. A method added to this interface is abstract,
	 * so it needs a body in KeyLangParserBaseVisitor, or every concrete subclass of that class has
	 * to supply one.
	 */
	public abstract fun visitStringLiteralContent(ctx: KeyLangParser.StringLiteralContentContext): T
}
