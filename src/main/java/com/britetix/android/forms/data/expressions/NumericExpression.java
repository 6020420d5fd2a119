/*
 * Supplies the string value, presence test and numeric view for every numeric expression, all
 * taken from the subclass's getNumericValue().
 */
package com.britetix.android.forms.data.expressions;

/**
 * Base class for expressions that result in numeric values.
 */
public abstract class NumericExpression extends Expression 
	implements NumericValue {
	
	@Override
	public String getValue() {
		Number value = getNumericValue();
		// A null number gives a null string.
		return value != null ? value.toString() : null;
	}

	@Override
	public boolean hasValue() {
		return getNumericValue() != null;
	}
	
	@Override
	public NumericValue asNumeric() {
		return this;
	}
	
	@Override
	public boolean isNumeric() {
		return true;
	}
	
}
