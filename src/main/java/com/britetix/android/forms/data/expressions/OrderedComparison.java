package com.britetix.android.forms.data.expressions;

/**
 * Represents a basic ordered comparison of numeric values.
 */
public abstract class OrderedComparison extends BooleanBinaryBase {

	/**
	 * Gets the value of the left operand.
	 * 
	 * @return The value of the left operand.
	 */
	public Number leftValue() {
		// Assumes a numeric left operand, as validate() checks; the number may still be null, and
		// subclasses must handle that.
		return left.asNumeric().getNumericValue();
	}
	
	/**
	 * Gets the value of the right operand.
	 * 
	 * @return The value of the right operand.
	 */
	public Number rightValue() {
		return right.asNumeric().getNumericValue();
	}
	
	@Override
	public void validate() {
		if(left == null || !left.isNumeric()) {
			throw new IllegalStateException("left operand must be non-null numeric");
		}
		if(right == null || !right.isNumeric()) {
			throw new IllegalStateException("right operand must be non-null numeric");
		}
		left.validate();
		right.validate();
	}
	
}
