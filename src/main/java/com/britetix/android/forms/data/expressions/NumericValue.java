package com.britetix.android.forms.data.expressions;

/**
 * Value that represents a numeric value.
 */
public interface NumericValue extends Value {

	/**
	 * Gets the numeric value of the expression.
	 * 
	 * @return The numeric value.
	 */
	Number getNumericValue();
	
}
