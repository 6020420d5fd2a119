package com.britetix.android.forms.data.expressions;

/**
 * Represents the expected next token in an expression.
 */
public final class ParsingState {

	public ExpressionList list;
	public int expectation = 1;
	public Expression root;
	public Expression lastInserted;
	/**
	 * Starts false; parsing of expressions inside lists is deferred only once this is set.
	 */
	public boolean deferExpressionParsingInList = false;
	
}
