/*
 * Subtracts the right operand from the left, giving null if either has no value, at precedence 8.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Represents numeric subtraction of two operands: '-'.
 */
public final class Subtract extends NumericBinaryExpression {
	
	@Override
	public Number getNumericValue() {
		return Number.subtract(leftValue(), rightValue());
	}

	@Override
	public double getPrecendence() {
		return 8.0D;
	}
	
}
