package com.britetix.android.forms.data.expressions;

/**
 * Represents a literal string value.
 */
public final class StringLiteral extends Expression {
	
	public String literal;
	
	public StringLiteral(String literal) {
		this.literal = literal;
	}
	
	@Override
	public String getValue() {
		// A null literal reads as an empty string, yet hasValue() reports false for it.
		return literal != null ? literal : "";
	}

	@Override
	public boolean hasValue() {
		return literal != null && literal.length() > 0;
	}

	@Override
	public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
		// nothing to do
	}
	
	@Override
	public void validate() {
		// nothing to do
	}
}
