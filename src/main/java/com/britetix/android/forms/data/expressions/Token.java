package com.britetix.android.forms.data.expressions;

/**
 * Used by Tokenizer to store specific information about the tokens.
 *
 */
public final class Token {
    public int tokenType;
    public String value;

    public Token(final int type, final String tokenValue) {
        tokenType = type;
        // A null value is stored as an empty string, so value is never null.
        value = (tokenValue == null ? "" : tokenValue);
    }
}
