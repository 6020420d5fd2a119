package com.britetix.android.forms.data.expressions;

/**
 * Represents a fixed numeric value, such as a literal expressed in the expression
 * string (e.g., 5).
 */
public final class NumericConstant extends NumericExpression {
	
	/**
	 * May be null until validate() runs; getNumericValue() then returns null.
	 */
	public Number constant;

	/**
	 * Initializes a new instance of this class.
	 * 
	 * @param constant The constant value; cannot be null.
	 */
	public NumericConstant(Number constant) {
		this.constant = constant; // checked in validate()
	}
	
	@Override
	public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
		// do nothing
	}
	
	@Override
	public Number getNumericValue() {
		return constant;
	}

	@Override
	public void validate() {
		if(constant == null) {
			throw new IllegalStateException("constant value cannot be null");
		}
	}
}
