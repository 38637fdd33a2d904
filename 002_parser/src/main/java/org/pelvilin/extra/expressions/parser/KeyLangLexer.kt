// Hand-written KeyLang lexer (the antlr-kotlin generator is not available): turns text into antlr-kotlin Tokens.
package org.pelvilin.extra.expressions.parser

import org.antlr.v4.kotlinruntime.CommonToken
import org.antlr.v4.kotlinruntime.Token

/** A lexing or parsing error at [line]:[column] (line from 1, column from 0). */
class KeyLangSyntaxException(val line: Int, val column: Int, message: String) :
    IllegalArgumentException("line $line:$column $message")

/**
 * Tokens: NEWLINE, INTLIT, DECLIT, ID, QUOTE_OPEN/STRING_CONTENT/QUOTE_CLOSE for strings, and one
 * type per operator in [OPERATORS]. Spaces, tabs and carriage returns are skipped, and so are
 * newlines inside (), [] and {}.
 */
class KeyLangLexer(private val input: String) {
    companion object {
        const val NEWLINE = 1
        const val INTLIT = 2
        const val DECLIT = 3
        const val ID = 4
        const val QUOTE_OPEN = 5
        const val STRING_CONTENT = 6
        const val QUOTE_CLOSE = 7
        const val FIRST_OPERATOR = 8

        /** Longest first, so that ".." wins over "." and "->" over "-". */
        val OPERATORS = listOf(
            "..", "->", "==", "!=", "<=", ">=", "&&", "||",
            ".", "+", "-", "*", "/", "%", "<", ">", "!", "?", ":", ",", "(", ")", "[", "]", "{", "}"
        )

        fun operatorType(text: String) = FIRST_OPERATOR + OPERATORS.indexOf(text)
    }

    private var pos = 0
    private var line = 1
    private var lineStart = 0
    private var depth = 0
    private val tokens = mutableListOf<Token>()

    private fun emit(type: Int, start: Int, end: Int, text: String = input.substring(start, end)) {
        tokens += CommonToken(type, text).apply {
            line = this@KeyLangLexer.line
            charPositionInLine = start - lineStart
            startIndex = start
            stopIndex = end - 1
            tokenIndex = tokens.size
        }
    }

    private fun fail(message: String): Nothing = throw KeyLangSyntaxException(line, pos - lineStart, message)

    /** All tokens of the input, ending with an EOF token. */
    fun allTokens(): List<Token> {
        if (tokens.isNotEmpty()) return tokens
        while (pos < input.length) {
            val c = input[pos]
            val start = pos
            when {
                c == ' ' || c == '\t' || c == '\r' -> pos++
                c == '\n' -> {
                    if (depth == 0) emit(NEWLINE, start, start + 1)
                    pos++
                    line++
                    lineStart = pos
                }
                c.isDigit() || (c == '.' && input.getOrNull(pos + 1)?.isDigit() == true) -> number()
                c.isLetter() || c == '_' -> {
                    while (pos < input.length && (input[pos].isLetterOrDigit() || input[pos] == '_')) pos++
                    emit(ID, start, pos)
                }
                c == '"' -> string()
                else -> {
                    val op = OPERATORS.firstOrNull { input.startsWith(it, pos) }
                        ?: fail("token recognition error at: '$c'")
                    when (op) {
                        "(", "[", "{" -> depth++
                        ")", "]", "}" -> depth = maxOf(0, depth - 1)
                    }
                    pos += op.length
                    emit(operatorType(op), start, pos)
                }
            }
        }
        emit(Token.EOF, pos, pos, "<EOF>")
        return tokens
    }

    private fun digits() {
        while (pos < input.length && input[pos].isDigit()) pos++
    }

    private fun number() {
        val start = pos
        digits()
        var decimal = false
        // A digit must follow '.', so "0..10" lexes as INTLIT .. INTLIT
        if (input.getOrNull(pos) == '.' && input.getOrNull(pos + 1)?.isDigit() == true) {
            decimal = true
            pos++
            digits()
        }
        if (input.getOrNull(pos) == 'e' || input.getOrNull(pos) == 'E') {
            val sign = if (input.getOrNull(pos + 1) == '+' || input.getOrNull(pos + 1) == '-') 1 else 0
            if (input.getOrNull(pos + 1 + sign)?.isDigit() == true) {
                decimal = true
                pos += 1 + sign
                digits()
            }
        }
        emit(if (decimal) DECLIT else INTLIT, start, pos)
    }

    /** '"' then one STRING_CONTENT token holding the raw text (escapes kept), then '"'. */
    private fun string() {
        emit(QUOTE_OPEN, pos, pos + 1)
        pos++
        val start = pos
        while (pos < input.length && input[pos] != '"') {
            if (input[pos] == '\n') fail("newline in string literal")
            pos += if (input[pos] == '\\') 2 else 1
        }
        if (pos >= input.length) fail("unterminated string literal")
        if (pos > start) emit(STRING_CONTENT, start, pos)
        emit(QUOTE_CLOSE, pos, pos + 1)
        pos++
    }
}
