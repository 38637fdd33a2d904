// The program's KeyLang evaluator: evaluates KeyLang text by walking the parse tree with the base visitor.
package org.pelvilin.extra.expressions

import org.pelvilin.extra.expressions.parser.KeyLangLexer
import org.pelvilin.extra.expressions.parser.KeyLangParser
import org.pelvilin.extra.expressions.parser.KeyLangParser.*
import org.pelvilin.extra.expressions.parser.KeyLangParserBaseVisitor
import java.lang.reflect.InvocationTargetException
import kotlin.math.*

/** Named one-argument functions that expressions can call, e.g. list constants read by index. */
class FunctionExtensions(val functionsList: Map<String, (Double) -> Double> = emptyMap()) {
    // The shared empty instance, used as the default by evaluateExpression and KeyLangEvaluator.
    companion object {
        val EMPTY = FunctionExtensions()
    }
}

/**
 * Evaluates [expression]; names are read from [constants], functions from [functions] and the
 * built-in math functions. Numbers come back as Double. Throws on bad syntax and unknown names.
 */
fun evaluateExpression(
    expression: String,
    constants: Map<String, Any?> = emptyMap(),
    functions: FunctionExtensions = FunctionExtensions.EMPTY
): Any? = KeyLangEvaluator({ constants[it] }, functions).visit(parseExpression(expression))

/** Parses one expression (surrounding newlines allowed); throws KeyLangSyntaxException on bad syntax. */
internal fun parseExpression(expression: String): ExpressionRootContext =
    KeyLangParser(KeyLangLexer(expression)).expressionRoot()

/**
 * Any Number becomes a Double. Anything else, including null and Boolean, throws, and the message
 * names the source text given in what.
 */
private fun Any?.toDouble(what: String): Double =
    (this as? Number)?.toDouble() ?: throw IllegalArgumentException("'$what' is not a number: $this")

/**
 * Makes Int 1 and Double 1.0 equal under == and contains, since boxed Integer and Double are never
 * equal to each other.
 */
private fun norm(v: Any?): Any? = if (v is Number) v.toDouble() else v

/**
 * Adapts Double functions to the argument-list form of builtins. Lookup by name/arity guarantees
 * the list has enough entries for the indexes used.
 */
private fun d1(f: (Double) -> Double): (List<Any?>) -> Any? = { a -> f(a[0].toDouble("argument")) }
private fun d2(f: (Double, Double) -> Double): (List<Any?>) -> Any? =
    { a -> f(a[0].toDouble("argument"), a[1].toDouble("argument")) }
private fun d3(f: (Double, Double, Double) -> Double): (List<Any?>) -> Any? =
    { a -> f(a[0].toDouble("argument"), a[1].toDouble("argument"), a[2].toDouble("argument")) }

/**
 * Linear interpolation, for example mixOf(2, 6, 0.25) = 2 × 0.75 + 6 × 0.25 = 3.
 */
private fun mixOf(a: Double, b: Double, t: Double) = a * (1.0 - t) + b * t

/** Built-in functions, keyed by name/arity. */
private val builtins: Map<String, (List<Any?>) -> Any?> = mapOf(
    "sin/1" to d1(::sin), "cos/1" to d1(::cos), "tan/1" to d1(::tan),
    "asin/1" to d1(::asin), "acos/1" to d1(::acos), "atan/1" to d1(::atan), "atan2/2" to d2(::atan2),
    "abs/1" to d1(::abs), "sqrt/1" to d1(::sqrt), "floor/1" to d1(::floor), "ceil/1" to d1(::ceil),
    "round/1" to d1 { Math.round(it).toDouble() }, "sign/1" to d1(::sign), "fract/1" to d1 { it - floor(it) },
    "exp/1" to d1(::exp), "log/1" to d1(::ln), "log/2" to d2 { x, base -> log(x, base) }, "pow/2" to d2 { x, y -> x.pow(y) },
    "mod/2" to d2 { x, y -> x - y * floor(x / y) },
    "min/2" to d2(::min), "max/2" to d2(::max), "clamp/3" to d3 { x, lo, hi -> min(max(x, lo), hi) },
    "mix/3" to d3(::mixOf), "lerp/3" to d3(::mixOf),
    "smoothstep/3" to d3 { e0, e1, x -> val t = min(max((x - e0) / (e1 - e0), 0.0), 1.0); t * t * (3.0 - 2.0 * t) },
)

/**
 * Read only after context returns null, so a context entry named PI overrides the constant. true
 * and false are names here, not literals.
 */
private val builtinConstants = mapOf("PI" to PI, "E" to E, "true" to true, "false" to false)

/** Calls a function value with [args] (Function0 to Function5). */
@Suppress("UNCHECKED_CAST")
private fun callValue(f: Any?, args: List<Any?>, name: String): Any? = when {
    // The argument count must match the function's arity. For example, a Function1 called with two
    // arguments reaches else and throws.
    args.isEmpty() && f is Function0<*> -> f()
    args.size == 1 && f is Function1<*, *> -> (f as (Any?) -> Any?)(args[0])
    args.size == 2 && f is Function2<*, *, *> -> (f as (Any?, Any?) -> Any?)(args[0], args[1])
    args.size == 3 && f is Function3<*, *, *, *> -> (f as (Any?, Any?, Any?) -> Any?)(args[0], args[1], args[2])
    args.size == 4 && f is Function4<*, *, *, *, *> ->
        (f as (Any?, Any?, Any?, Any?) -> Any?)(args[0], args[1], args[2], args[3])
    args.size == 5 && f is Function5<*, *, *, *, *, *> ->
        (f as (Any?, Any?, Any?, Any?, Any?) -> Any?)(args[0], args[1], args[2], args[3], args[4])
    else -> throw IllegalArgumentException("$name is not a function of ${args.size} arguments: $f")
}

/**
 * Evaluates a parse tree. Names resolve through [context], then PI, E, true and false; a name that resolves
 * to null is unknown. Function calls try [functions], the built-ins, then a function-valued name.
 */
internal class KeyLangEvaluator(
    private val context: (String) -> Any?,
    private val functions: FunctionExtensions = FunctionExtensions.EMPTY
) : KeyLangParserBaseVisitor<Any?>() {
    /**
     * Any node without an override evaluates to null.
     */
    override fun defaultResult(): Any? = null

    private fun num(e: ExpressionContext) = visit(e).toDouble(e.text)

    private fun bool(e: ExpressionContext): Boolean =
        visit(e) as? Boolean ?: throw IllegalArgumentException("'${e.text}' is not a boolean")

    /**
     * Evaluates every line in order and returns the value of the last one, or null for a file with
     * no lines.
     */
    override fun visitKeyLangFile(ctx: KeyLangFileContext): Any? = ctx.line().map { visit(it) }.lastOrNull()
    override fun visitLine(ctx: LineContext): Any? = visit(ctx.statement())
    override fun visitExpressionStatement(ctx: ExpressionStatementContext): Any? = visit(ctx.expression(0))
    override fun visitExpressionRoot(ctx: ExpressionRootContext): Any? = visit(ctx.expression(0))
    override fun visitParenExpression(ctx: ParenExpressionContext): Any? = visit(ctx.expression(0))

    /**
     * Both kinds of literal become Double, so values written in the text are never Int.
     */
    override fun visitIntLiteral(ctx: IntLiteralContext): Any? = ctx.text.toDouble()
    override fun visitDecimalLiteral(ctx: DecimalLiteralContext): Any? = ctx.text.toDouble()
    /**
     * The lexer emits no STRING_CONTENT token for "", so the content is null and the result is the
     * empty string.
     */
    override fun visitStringLiteral(ctx: StringLiteralContext): Any? = ctx.stringLiteralContent()?.let { visit(it) } ?: ""
    /**
     * Each backslash pair becomes one character: \n a newline, \t a tab, and anything else the
     * character itself. So \" gives " and \\ gives \.
     */
    override fun visitStringLiteralContent(ctx: StringLiteralContentContext): Any? =
        Regex("\\\\(.)").replace(ctx.text) {
            when (val c = it.groupValues[1]) { "n" -> "\n"; "t" -> "\t"; else -> c }
        }
    override fun visitListLiteral(ctx: ListLiteralContext): Any? = ctx.expression().map { visit(it) }

    override fun visitValueReference(ctx: ValueReferenceContext): Any? =
        context(ctx.text) ?: builtinConstants[ctx.text] ?: throw IllegalArgumentException("unknown name ${ctx.text}")

    override fun visitPropReference(ctx: PropReferenceContext): Any? =
        member(visit(ctx.expression(0)), ctx.ID()!!.text, emptyList(), false)

    /**
     * List and String indexes are truncated to Int, so 1.7 reads element 1. Out-of-range indexes
     * throw from the list or string. A Map receives the evaluated index unchanged, so a numeric
     * literal key arrives as a Double.
     */
    override fun visitIndexExpression(ctx: IndexExpressionContext): Any? {
        val receiver = visit(ctx.expression(0))
        val index = visit(ctx.expression(1))
        @Suppress("UNCHECKED_CAST")
        return when {
            receiver is List<*> -> receiver[index.toDouble(ctx.expression(1).text).toInt()]
            receiver is String -> receiver[index.toDouble(ctx.expression(1).text).toInt()].toString()
            receiver is Map<*, *> -> receiver[index]
            // A Function1 receiver given a String index is called with that string, the same rule
            // member uses for property reads.
            receiver is Function1<*, *> && index is String -> (receiver as (String) -> Any?)(index)
            else -> throw IllegalArgumentException("'${ctx.expression(0).text}' cannot be indexed by $index")
        }
    }

    private fun callFunction(ctx: ExpressionContext): Any? {
        val name = ctx.ID()!!.text
        val args = ctx.expression().map { visit(it) }
        // User functions are tried only for exactly one argument, so a user-supplied sin overrides
        // the built-in sin/1 but not a two-argument call. The return inside let returns from
        // callFunction.
        functions.functionsList[name]?.takeIf { args.size == 1 }?.let { return it(args[0].toDouble(name)) }
        builtins["$name/${args.size}"]?.let { return it(args) }
        val f = context(name) ?: throw IllegalArgumentException("unknown function $name with ${args.size} arguments")
        return callValue(f, args, name)
    }

    /**
     * All six arities share callFunction, which takes its arguments from ctx.expression().
     */
    override fun visitFunctionCall0Expression(ctx: FunctionCall0ExpressionContext) = callFunction(ctx)
    override fun visitFunctionCall1Expression(ctx: FunctionCall1ExpressionContext) = callFunction(ctx)
    override fun visitFunctionCall2Expression(ctx: FunctionCall2ExpressionContext) = callFunction(ctx)
    override fun visitFunctionCall3Expression(ctx: FunctionCall3ExpressionContext) = callFunction(ctx)
    override fun visitFunctionCall4Expression(ctx: FunctionCall4ExpressionContext) = callFunction(ctx)
    override fun visitFunctionCall5Expression(ctx: FunctionCall5ExpressionContext) = callFunction(ctx)

    private fun callMember(ctx: ExpressionContext): Any? {
        // The arguments are evaluated before the receiver, the reverse of source order.
        val args = ctx.expression().drop(1).map { visit(it) }
        return member(visit(ctx.expression(0)), ctx.ID()!!.text, args, true)
    }

    override fun visitMemberFunctionCall0Expression(ctx: MemberFunctionCall0ExpressionContext) = callMember(ctx)
    override fun visitMemberFunctionCall1Expression(ctx: MemberFunctionCall1ExpressionContext) = callMember(ctx)
    override fun visitMemberFunctionCall2Expression(ctx: MemberFunctionCall2ExpressionContext) = callMember(ctx)
    override fun visitMemberFunctionCall3Expression(ctx: MemberFunctionCall3ExpressionContext) = callMember(ctx)
    override fun visitMemberFunctionCall4Expression(ctx: MemberFunctionCall4ExpressionContext) = callMember(ctx)
    /**
     * The trailing function literal is passed as the single argument, for example list.map { it *
     * 2 }.
     */
    override fun visitMemberFunctionCall0LambdaExpression(ctx: MemberFunctionCall0LambdaExpressionContext): Any? =
        member(visit(ctx.expression(0)), ctx.ID()!!.text, listOf(visit(ctx.functionLiteral())), true)

    override fun visitLambdaExpression(ctx: LambdaExpressionContext): Any? = visit(ctx.functionLiteral())

    /** `{ a, b -> e }` becomes a Function1..3; `{ e }` a Function1 of `it`. */
    override fun visitFunctionLiteral(ctx: FunctionLiteralContext): Any? {
        // A literal without named parameters gets the single parameter it.
        val params = ctx.IDs().map { it.text }.ifEmpty { listOf("it") }
        val body = ctx.expression(0)
        // Each call builds a fresh evaluator. Its context checks the parameters first, by key, so
        // a parameter bound to null still shadows an outer name, and then the outer context.
        fun bind(values: List<Any?>): Any? {
            val scope = params.zip(values).toMap()
            return KeyLangEvaluator({ n -> if (n in scope) scope[n] else context(n) }, functions).visit(body)
        }
        // The "it" default means params is never empty, so only more than 3 parameters reaches
        // else.
        return when (params.size) {
            1 -> { a: Any? -> bind(listOf(a)) }
            2 -> { a: Any?, b: Any? -> bind(listOf(a, b)) }
            3 -> { a: Any?, b: Any?, c: Any? -> bind(listOf(a, b, c)) }
            else -> throw IllegalArgumentException("lambdas take at most 3 parameters: ${ctx.text}")
        }
    }

    /**
     * A non-number is negated through its public unaryMinus method, found by reflection.
     */
    override fun visitMinusExpression(ctx: MinusExpressionContext): Any? =
        when (val v = visit(ctx.expression(0))) {
            is Number -> -v.toDouble()
            else -> reflect(v, "unaryMinus", emptyList(), true)
        }

    /**
     * Only a Boolean is accepted; there is no truthiness for numbers or strings.
     */
    override fun visitNegateExpression(ctx: NegateExpressionContext): Any? = !bool(ctx.expression(0))

    override fun visitBinaryOperation1(ctx: BinaryOperation1Context): Any? =
        arithmetic(ctx.op.text!!, visit(ctx.expression(0)), visit(ctx.expression(1)))

    /**
     * When either side is a String, + concatenates, and numbers print as Double: "n=" + 3 gives
     * "n=3.0". Two lists are joined. Everything else goes to arithmetic.
     */
    override fun visitBinaryOperation2(ctx: BinaryOperation2Context): Any? {
        val a = visit(ctx.expression(0))
        val b = visit(ctx.expression(1))
        return when {
            ctx.op.text == "+" && (a is String || b is String) -> "$a$b"
            ctx.op.text == "+" && a is List<*> && b is List<*> -> a + b
            else -> arithmetic(ctx.op.text!!, a, b)
        }
    }

    /**
     * When an operand is not a Number, the operator is turned into its Kotlin operator name and
     * invoked on a by reflection, with b as the argument. A null a throws in reflect.
     */
    private fun arithmetic(op: String, a: Any?, b: Any?): Any? {
        if (a !is Number || b !is Number) {
            val name = mapOf("*" to "times", "/" to "div", "%" to "rem", "+" to "plus", "-" to "minus").getValue(op)
            return reflect(a, name, listOf(b), true)
        }
        val x = a.toDouble()
        val y = b.toDouble()
        // % is Kotlin rem, which keeps the sign of the dividend: -7 % 3 = -1. The built-in mod(-7,
        // 3) gives 2.
        return when (op) {
            "*" -> x * y
            "/" -> x / y
            "%" -> x % y
            "+" -> x + y
            else -> x - y
        }
    }

    /**
     * == and != work on any values after norm. The ordering operators need a to be Comparable and
     * throw otherwise.
     */
    override fun visitComparisonOperation(ctx: ComparisonOperationContext): Any? {
        val a = norm(visit(ctx.expression(0)))
        val b = norm(visit(ctx.expression(1)))
        val op = ctx.op.text
        if (op == "==") return a == b
        if (op == "!=") return a != b
        @Suppress("UNCHECKED_CAST")
        val c = (a as? Comparable<Any?>)?.compareTo(b)
            ?: throw IllegalArgumentException("cannot compare $a and $b")
        return when (op) {
            "<" -> c < 0
            "<=" -> c <= 0
            ">" -> c > 0
            else -> c >= 0
        }
    }

    /**
     * Both operators short-circuit, so the right side is evaluated and type-checked only when
     * needed.
     */
    override fun visitJoinOperation(ctx: JoinOperationContext): Any? =
        if (ctx.op.text == "&&") bool(ctx.expression(0)) && bool(ctx.expression(1))
        else bool(ctx.expression(0)) || bool(ctx.expression(1))

    /**
     * The range is inclusive with a step of 1 over Doubles: 0..3 gives [0, 1, 2, 3], 0.5..2 gives
     * [0.5, 1.5], and a start above the end gives an empty list. An infinite or NaN end is
     * rejected, because takeWhile would never stop on infinity.
     */
    override fun visitRangeExpression(ctx: RangeExpressionContext): Any? {
        val from = num(ctx.expression(0))
        val to = num(ctx.expression(1))
        require(to.isFinite()) { "range end is not finite: ${ctx.text}" }
        return generateSequence(from) { it + 1.0 }.takeWhile { it <= to }.toList()
    }

    /**
     * Only the chosen branch is evaluated.
     */
    override fun visitTernaryExpression(ctx: TernaryExpressionContext): Any? =
        if (bool(ctx.expression(0))) visit(ctx.expression(1)) else visit(ctx.expression(2))

    /** `receiver.name` (isCall false) or `receiver.name(args)`. */
    @Suppress("UNCHECKED_CAST")
    private fun member(receiver: Any?, name: String, args: List<Any?>, isCall: Boolean): Any? {
        if (name == "invoke" && isCall && receiver is Function<*>) return callValue(receiver, args, name)
        // Function1 and Map receivers treat the member name as a key, using map[name] or f(name).
        // For a call, the value found must itself be a function of the matching arity.
        if (receiver is Function1<*, *> || receiver is Map<*, *>) {
            val value = if (receiver is Map<*, *>) receiver[name] else (receiver as (String) -> Any?)(name)
            return if (!isCall) value else callValue(value ?: throw IllegalArgumentException("unknown member $name"), args, name)
        }
        val fn = args.firstOrNull()
        // List members are matched by name/arity, and sizes and indices come back as Double.
        // filter keeps an element only when the function returns exactly true. A List, Number or
        // String member with no match falls through to toString and then reflection.
        when (receiver) {
            is List<*> -> when ("$name/${args.size}") {
                "size/0" -> return receiver.size.toDouble()
                "indices/0" -> return receiver.indices.map { it.toDouble() }
                "isEmpty/0" -> return receiver.isEmpty()
                "first/0" -> return receiver.first()
                "last/0" -> return receiver.last()
                "reversed/0" -> return receiver.reversed()
                "sum/0" -> return receiver.sumOf { it.toDouble(name) }
                "min/0" -> return receiver.minOf { it.toDouble(name) }
                "max/0" -> return receiver.maxOf { it.toDouble(name) }
                "get/1" -> return receiver[fn.toDouble(name).toInt()]
                "take/1" -> return receiver.take(fn.toDouble(name).toInt())
                "drop/1" -> return receiver.drop(fn.toDouble(name).toInt())
                "contains/1" -> return receiver.any { norm(it) == norm(fn) }
                "map/1" -> return receiver.map { callValue(fn, listOf(it), name) }
                "filter/1" -> return receiver.filter { callValue(fn, listOf(it), name) == true }
                "joinToString/0" -> return receiver.joinToString()
                "joinToString/1" -> return receiver.joinToString(fn.toString())
            }
            is Number -> when ("$name/${args.size}") {
                "toInt/0" -> return receiver.toDouble().toInt().toDouble()
                "toDouble/0" -> return receiver.toDouble()
            }
            is String -> if (name == "length" && args.isEmpty()) return receiver.length.toDouble()
        }
        // Kotlin's Any?.toString handles a null receiver, so x.toString() on null gives "null"
        // instead of failing in reflect.
        if (name == "toString" && isCall && args.isEmpty()) return receiver.toString()
        return reflect(receiver, name, args, isCall)
    }

    /** Public method (or getter, or field, for a property) of the receiver's class. */
    private fun reflect(receiver: Any?, name: String, args: List<Any?>, isCall: Boolean): Any? {
        // A call looks for a method with exactly this name. A property read looks for getX or isX,
        // so size looks for getSize and isSize. Class.methods lists only public methods, inherited
        // ones included.
        val cls = (receiver ?: throw IllegalArgumentException("cannot read $name of null")).javaClass
        val capitalized = name.replaceFirstChar { it.uppercase() }
        val names = if (isCall) listOf(name) else listOf("get$capitalized", "is$capitalized")
        for (m in cls.methods) {
            if (m.name !in names || m.parameterCount != args.size) continue
            // Numbers passed to int parameters are converted with toInt, so "abc".substring(1)
            // reaches substring(int) with 1. Every other parameter gets the argument unchanged.
            val coerced = args.zip(m.parameterTypes).map { (a, t) ->
                if ((t == Int::class.javaPrimitiveType || t == Int::class.javaObjectType) && a is Number) a.toInt() else a
            }
            // An IllegalArgumentException from invoke means the arguments do not fit this
            // overload, so the next one is tried. An exception thrown inside the method arrives
            // wrapped in InvocationTargetException and is rethrown unwrapped.
            try {
                return m.invoke(receiver, *coerced.toTypedArray())
            } catch (e: IllegalArgumentException) {
                continue
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }
        // Public fields are consulted only for property reads, and only after no getter matched.
        if (!isCall) cls.fields.firstOrNull { it.name == name }?.let { return it.get(receiver) }
        throw IllegalArgumentException("unknown member $name of ${cls.simpleName}")
    }
}
