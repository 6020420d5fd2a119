/*
 * Splits an expression string into Token objects in one pass inside the constructor and leaves
 * them in tokens. Each character goes first through escape handling, then through quoted-string
 * handling, and only then to process, which treats it as part of a name or as a separator or
 * symbol. The state, buffer and compoundSymbol fields are shared by the constructor loop,
 * terminateToken and process: the buffer collects the current token, and compoundSymbol marks a
 * one-character symbol that may still grow to two. The buffer is set to null at the end, so
 * terminateToken and process only work during construction.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Vector;

/**
 * Used by ExpressionReader to provide tokenized access into expressions. This includes handling
 * of:
 *
 * <ol>
 *
 * <li>Token terminators (whitespace and selected non-alpha-numeric
 * characters)</li>
 *
 * <li>Quote delimiters (single and double)</li>
 *
 * <li>Escape characters</li>
 *
 * </ol>
 */
public final class Tokenizer {

    /**
     * The tokenizer starts in STATE_READING_NAME.
     */
    public int state = STATE_READING_NAME;

    /**
     * Set by a backslash in any state, so the next character is taken as an escape even outside
     * quotes.
     */
    public boolean lastWasEscape = false;
    public StringBuffer buffer;
    public Vector<Token> tokens;
    /**
     * True while the buffer holds one of !, <, = or > that the next character may join into a
     * two-character symbol.
     */
    public boolean compoundSymbol = false;

    /**
     * Creates a tokenizer for the specified string. This will automatically tokenize the string.
     */
    public Tokenizer(final String data) {
        tokens = new Vector<Token>();
        buffer = new StringBuffer();

        // A null input yields an empty token list.
        if (data == null) {
            // If no string was passed, creates an empty tokenizer.
            return;
        }

        // Declared outside the loop so the catch block can report the position where tokenizing
        // failed.
        int i = 0;

        try {
            for (i = 0; i < data.length(); i++) {
                final char cur = data.charAt(i);
                boolean used = false;

                // n, t, r and f map to control characters, and any other character, including a
                // quote or backslash, is appended as is; the input a\'b therefore gives the single
                // name a'b.
                if (lastWasEscape) {
                    used = true;
                    lastWasEscape = false;
                    switch (cur) {
                    case 'n':
                        buffer.append('\n');
                        break;
                    case 't':
                        buffer.append('\t');
                        break;
                    case 'r':
                        buffer.append('\r');
                        break;
                    case 'f':
                        buffer.append('\f');
                        break;
                    default:
                        buffer.append(cur);
                    }
                } else if (cur == '\\') {
                    used = true;
                    lastWasEscape = true;
                }

                if (!used) {
                    used = true;
                    if (state == STATE_READING_SQSTRING) {
                        if (cur == '\'') {
                            terminateToken(TOKEN_STRING);
                        } else {
                            buffer.append(cur);
                        }
                    } else if (state == STATE_READING_DQSTRING) {
                        if (cur == '\"') {
                            terminateToken(TOKEN_STRING);
                        } else {
                            buffer.append(cur);
                        }
                    } else {
                        used = false;
                        // An opening quote ends any pending name or symbol first, so abc'x' gives
                        // the name abc and then the string x.
                        if (cur == '\'') {
                            terminateToken(compoundSymbol ? TOKEN_SYMBOL : TOKEN_NAME);
                            used = true;
                            state = STATE_READING_SQSTRING;
                        } else if (cur == '\"') {
                            terminateToken(compoundSymbol ? TOKEN_SYMBOL : TOKEN_NAME);
                            used = true;
                            state = STATE_READING_DQSTRING;
                        }
                    }
                }

                if (!used) {
                    if (compoundSymbol) {
                        boolean compound = false;
                        // Only a one-character buffer can combine, so symbols are at most two
                        // characters: <=, >=, !=, << and >> are joined, while == and => are split
                        // into two symbols.
                        if (buffer.length() == 1) {
                            final char bufVal = buffer.charAt(buffer.length() - 1);
                            switch (cur) {
                            case '=':
                                compound = bufVal == '>' || bufVal == '<' || bufVal == '!';
                                break;
                            case '<':
                                compound = bufVal == '<';
                                break;
                            case '>':
                                compound = bufVal == '>';
                                break;
                            default:
                                compound = false;
                                break;
                            }
                        }

                        if (compound) {
                            buffer.append(cur);
                            terminateToken(TOKEN_SYMBOL);
                        } else {
                            // A symbol that cannot grow is emitted, and then the current character
                            // is handled normally, so a<b gives a, <, b.
                            terminateToken(TOKEN_SYMBOL);
                            process(cur);
                        }
                    } else {
                        process(cur);
                    }
                } else {
                    // A character consumed by escape or quote handling also closes a pending
                    // one-character symbol.
                    if (compoundSymbol) {
                        terminateToken(TOKEN_SYMBOL);
                    }
                    compoundSymbol = false;
                }
            } // for
        } catch (final Exception e) {
            // Any exception in the loop is rethrown as IllegalArgumentException that carries the
            // input and the index i where it occurred.
            throw new IllegalArgumentException("Tokenizing '" + data
                + "' failed near character position " + i + " : " + e.getClass().getName()
                + " - '" + e.getMessage() + "'");
        }

        // Ending inside a quote is an error. A trailing lone backslash does not change the state,
        // and it is dropped.
        if (state != STATE_READING_NAME) {
            throw new IllegalArgumentException("Tokenizing '" + data
                + "' failed with unterminated string literal");
        }

        // Flushes the remaining text, as a symbol if the input ended on one of ! < = >.
        terminateToken(compoundSymbol ? TOKEN_SYMBOL : TOKEN_NAME);

        buffer = null;
    }

    private static final int STATE_READING_NAME = 1;
    private static final int STATE_READING_SQSTRING = 2;
    private static final int STATE_READING_DQSTRING = 3;

    private static final int TOKEN_NAME = 1;
    private static final int TOKEN_SYMBOL = 2;
    private static final int TOKEN_STRING = 3;


    /**
     * Resets the state to name reading, which is what closes a quoted string. It adds a token only
     * when the buffer has text, except that a string token is added even when empty, so '' yields
     * one empty string token.
     */
    public final void terminateToken(final int tokenType) {
        state = STATE_READING_NAME;
        compoundSymbol = false;

        if (buffer.length() > 0
            // an empty string literal still produces a token
            || tokenType == TOKEN_STRING) {
            final String val = buffer.toString();
            tokens.addElement(new Token(tokenType, val));
            buffer.setLength(0);
        }
    }


    /**
     * Handles a character in the STATE_READING_NAME state: spaces, math operators, comparison
     * operators, parenthesis and brackets terminate the current token.
     */
    public final void process(final char cur) {
        // For example, f(x, 2) gives the name f, the symbol (, the name x, the comma symbol, the
        // name 2 and the symbol ). Numbers come out as name tokens.
        switch (cur) {
        case '!':
        case '<':
        case '=':
        case '>':
            terminateToken(TOKEN_NAME);
            buffer.append(cur);
            compoundSymbol = true;
            break;
        case '+':
        case '-':
        case '*':
        case ',':
        case '(':
        case ')':
            terminateToken(TOKEN_NAME);
            tokens.addElement(new Token(TOKEN_SYMBOL, String.valueOf(cur)));
            break;
        case '[':
        case ']':
            terminateToken(TOKEN_NAME);
            tokens.addElement(new Token(TOKEN_SYMBOL, String.valueOf(cur)));
            break;
        // Only space and tab separate names; other whitespace, such as a newline, stays inside the
        // token.
        case ' ':
        case '\t':
            terminateToken(TOKEN_NAME);
            break;
        default:
            buffer.append(cur);
        }
    }
}
