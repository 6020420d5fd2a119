/*
 * Counts the characters of its single argument's string value, treating a missing value as length
 * zero.
 */
package com.britetix.android.forms.data.expressions;

public final class StringLength extends NumericExpression 
	implements Function {
	
	public ExpressionList args;
	
	@Override
	public Number getNumericValue() {
		// String.length() counts UTF-16 code units, so a character outside the Basic Multilingual
		// Plane counts as 2.
		String value = args.getItem(0).getValue();
		// Both null and empty strings give integral 0, so the result is never null.
		return value != null ? new Number((long) value.length()) : new Number(0L);
	}

	@Override
	public boolean deferArgumentParsing() {
		return false;
	}

	@Override
	public boolean hasArgs() {
		return args != null;
	}

	@Override
	public void setArgs(ExpressionList list, DataModelNode context) {
		args = list;
	}
	
	@Override
	public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
		args.substituteNode(oldNode, newNode);
	}
	
	@Override
	public void validate() {
		if(args == null || args.itemCount() != 1) {
			throw new IllegalStateException("only accepts single argument");
		}
		args.validate();
	}
	
}
