package com.britetix.android.forms.data.expressions;

/**
 * An expression composed of two operands. 
 */
public abstract class NumericBinaryExpression 
	extends NumericExpression
		implements BinaryOperator {
	public Expression left;
	public Expression right;
	
	/**
	 * Gets the value of the left operand.
	 * 
	 * @return The value of the left operand.
	 */
	public Number leftValue() {
		// A deferred path that resolves to no numeric node gives null, as an unanswered one does.
		NumericValue value = left.asNumeric();
		return value == null ? null : value.getNumericValue();
	}
	
	/**
	 * Gets the value of the right operand.
	 * 
	 * @return The value of the right operand.
	 */
	public Number rightValue() {
		NumericValue value = right.asNumeric();
		return value == null ? null : value.getNumericValue();
	}
	
	/**
	 * Sets the left operand.
	 * 
	 * @param operand The operand.
	 */
	@Override
	public void setLeft(Expression operand) {
		left = operand;
		if(operand != null) {
			// Links the operand back to this node as its parent.
			operand.setParent(this);
		}
	}
	
	/**
	 * Sets the right operand.
	 * 
	 * @param operand The operand.
	 */
	@Override
	public void setRight(Expression operand) {
		right = operand;
		if(operand != null) {
			operand.setParent(this);
		}
	}
	
	@Override
	public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
		// Both operands must be set before substitution.
		left.substituteNode(oldNode, newNode);
		right.substituteNode(oldNode, newNode);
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
