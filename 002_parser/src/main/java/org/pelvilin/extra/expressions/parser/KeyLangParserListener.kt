/*
 * Declares the callback contract for a listener that is notified while a KeyLang parse tree is
 * walked, as opposed to a visitor that returns values. Each of the 35 rule context kinds has an
 * enter method and an exit method. A walker such as ParseTreeWalker calls enter when it reaches
 * the node, before any of its children, and calls exit after all of the children are done. Calls
 * therefore nest like brackets: enterA, enterB, exitB, exitA. No method returns anything, so any
 * state built during a walk, such as a stack of partial results, must live in the implementing
 * class.
 */
package org.pelvilin.extra.expressions.parser

import org.antlr.v4.kotlinruntime.tree.ParseTreeListener

/**
 * Every method declared here is abstract with no body, so a class that implements this interface
 * directly must define all 70 enter and exit methods, even if some of them are empty.
 */
public interface KeyLangParserListener : ParseTreeListener {
	/**
	 * In a walk that starts at the file root, this fires first and its partner exitKeyLangFile
	 * fires last, after the enter and exit pairs of every line. That makes this pair the point at
	 * which per-walk state is set up and finished.
	 */
	public abstract fun enterKeyLangFile(ctx: KeyLangParser.KeyLangFileContext)

	public abstract fun exitKeyLangFile(ctx: KeyLangParser.KeyLangFileContext)

	/**
	 * Each line's enter and exit pair closes before the next line's enter fires, because the walk
	 * finishes one subtree before it starts that subtree's sibling.
	 */
	public abstract fun enterLine(ctx: KeyLangParser.LineContext)

	public abstract fun exitLine(ctx: KeyLangParser.LineContext)

	public abstract fun enterExpressionStatement(ctx: KeyLangParser.ExpressionStatementContext)

	public abstract fun exitExpressionStatement(ctx: KeyLangParser.ExpressionStatementContext)

	public abstract fun enterRangeExpression(ctx: KeyLangParser.RangeExpressionContext)

	public abstract fun exitRangeExpression(ctx: KeyLangParser.RangeExpressionContext)

	public abstract fun enterExpressionRoot(ctx: KeyLangParser.ExpressionRootContext)

	public abstract fun exitExpressionRoot(ctx: KeyLangParser.ExpressionRootContext)

	public abstract fun enterFunctionLiteral(ctx: KeyLangParser.FunctionLiteralContext)

	public abstract fun exitFunctionLiteral(ctx: KeyLangParser.FunctionLiteralContext)

	public abstract fun enterDecimalLiteral(ctx: KeyLangParser.DecimalLiteralContext)

	public abstract fun exitDecimalLiteral(ctx: KeyLangParser.DecimalLiteralContext)

	/**
	 * For nodes with sub-nodes, the exit callback runs after all child subtrees. By exit time, any
	 * values pushed for those children are already on hand, in left to right order. At enter time
	 * none of them exist yet.
	 */
	public abstract fun enterBinaryOperation2(ctx: KeyLangParser.BinaryOperation2Context)

	public abstract fun exitBinaryOperation2(ctx: KeyLangParser.BinaryOperation2Context)

	public abstract
	fun enterMemberFunctionCall3Expression(ctx: KeyLangParser.MemberFunctionCall3ExpressionContext)

	public abstract
	fun exitMemberFunctionCall3Expression(ctx: KeyLangParser.MemberFunctionCall3ExpressionContext)

	public abstract fun enterFunctionCall1Expression(ctx: KeyLangParser.FunctionCall1ExpressionContext)

	public abstract fun exitFunctionCall1Expression(ctx: KeyLangParser.FunctionCall1ExpressionContext)

	public abstract fun enterMinusExpression(ctx: KeyLangParser.MinusExpressionContext)

	public abstract fun exitMinusExpression(ctx: KeyLangParser.MinusExpressionContext)

	public abstract fun enterValueReference(ctx: KeyLangParser.ValueReferenceContext)

	public abstract fun exitValueReference(ctx: KeyLangParser.ValueReferenceContext)

	public abstract fun enterBinaryOperation1(ctx: KeyLangParser.BinaryOperation1Context)

	public abstract fun exitBinaryOperation1(ctx: KeyLangParser.BinaryOperation1Context)

	public abstract fun enterListLiteral(ctx: KeyLangParser.ListLiteralContext)

	public abstract fun exitListLiteral(ctx: KeyLangParser.ListLiteralContext)

	public abstract
	fun enterMemberFunctionCall1Expression(ctx: KeyLangParser.MemberFunctionCall1ExpressionContext)

	public abstract
	fun exitMemberFunctionCall1Expression(ctx: KeyLangParser.MemberFunctionCall1ExpressionContext)

	public abstract fun enterParenExpression(ctx: KeyLangParser.ParenExpressionContext)

	public abstract fun exitParenExpression(ctx: KeyLangParser.ParenExpressionContext)

	public abstract fun enterFunctionCall3Expression(ctx: KeyLangParser.FunctionCall3ExpressionContext)

	public abstract fun exitFunctionCall3Expression(ctx: KeyLangParser.FunctionCall3ExpressionContext)

	public abstract fun enterIndexExpression(ctx: KeyLangParser.IndexExpressionContext)

	public abstract fun exitIndexExpression(ctx: KeyLangParser.IndexExpressionContext)

	public abstract fun enterNegateExpression(ctx: KeyLangParser.NegateExpressionContext)

	public abstract fun exitNegateExpression(ctx: KeyLangParser.NegateExpressionContext)

	public abstract
	fun enterMemberFunctionCall0LambdaExpression(ctx: KeyLangParser.MemberFunctionCall0LambdaExpressionContext)

	public abstract
	fun exitMemberFunctionCall0LambdaExpression(ctx: KeyLangParser.MemberFunctionCall0LambdaExpressionContext)

	public abstract fun enterComparisonOperation(ctx: KeyLangParser.ComparisonOperationContext)

	public abstract fun exitComparisonOperation(ctx: KeyLangParser.ComparisonOperationContext)

	public abstract fun enterLambdaExpression(ctx: KeyLangParser.LambdaExpressionContext)

	public abstract fun exitLambdaExpression(ctx: KeyLangParser.LambdaExpressionContext)

	public abstract fun enterFunctionCall2Expression(ctx: KeyLangParser.FunctionCall2ExpressionContext)

	public abstract fun exitFunctionCall2Expression(ctx: KeyLangParser.FunctionCall2ExpressionContext)

	public abstract
	fun enterMemberFunctionCall4Expression(ctx: KeyLangParser.MemberFunctionCall4ExpressionContext)

	public abstract
	fun exitMemberFunctionCall4Expression(ctx: KeyLangParser.MemberFunctionCall4ExpressionContext)

	public abstract fun enterIntLiteral(ctx: KeyLangParser.IntLiteralContext)

	public abstract fun exitIntLiteral(ctx: KeyLangParser.IntLiteralContext)

	public abstract fun enterFunctionCall4Expression(ctx: KeyLangParser.FunctionCall4ExpressionContext)

	public abstract fun exitFunctionCall4Expression(ctx: KeyLangParser.FunctionCall4ExpressionContext)

	public abstract fun enterJoinOperation(ctx: KeyLangParser.JoinOperationContext)

	public abstract fun exitJoinOperation(ctx: KeyLangParser.JoinOperationContext)

	public abstract fun enterPropReference(ctx: KeyLangParser.PropReferenceContext)

	public abstract fun exitPropReference(ctx: KeyLangParser.PropReferenceContext)

	public abstract
	fun enterMemberFunctionCall2Expression(ctx: KeyLangParser.MemberFunctionCall2ExpressionContext)

	public abstract
	fun exitMemberFunctionCall2Expression(ctx: KeyLangParser.MemberFunctionCall2ExpressionContext)

	public abstract fun enterFunctionCall5Expression(ctx: KeyLangParser.FunctionCall5ExpressionContext)

	public abstract fun exitFunctionCall5Expression(ctx: KeyLangParser.FunctionCall5ExpressionContext)

	public abstract
	fun enterMemberFunctionCall0Expression(ctx: KeyLangParser.MemberFunctionCall0ExpressionContext)

	public abstract
	fun exitMemberFunctionCall0Expression(ctx: KeyLangParser.MemberFunctionCall0ExpressionContext)

	public abstract fun enterStringLiteral(ctx: KeyLangParser.StringLiteralContext)

	public abstract fun exitStringLiteral(ctx: KeyLangParser.StringLiteralContext)

	/**
	 * A listener cannot skip children, so every child of a ternary node is entered and exited. Any
	 * choice among the results of those children has to be made in exitTernaryExpression from
	 * values stored during the walk.
	 */
	public abstract fun enterTernaryExpression(ctx: KeyLangParser.TernaryExpressionContext)

	public abstract fun exitTernaryExpression(ctx: KeyLangParser.TernaryExpressionContext)

	public abstract fun enterFunctionCall0Expression(ctx: KeyLangParser.FunctionCall0ExpressionContext)

	public abstract fun exitFunctionCall0Expression(ctx: KeyLangParser.FunctionCall0ExpressionContext)

	/**
	 * If content nodes sit inside a string literal node, their pairs close before
	 * exitStringLiteral fires, so the pieces collected here are complete by the time the literal's
	 * exit runs.
	 */
	public abstract fun enterStringLiteralContent(ctx: KeyLangParser.StringLiteralContentContext)

	public abstract fun exitStringLiteralContent(ctx: KeyLangParser.StringLiteralContentContext)
}
