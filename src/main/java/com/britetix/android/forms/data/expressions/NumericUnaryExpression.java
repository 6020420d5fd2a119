/*
 * Holds the single operand of a unary numeric operator, making itself the operand's parent when
 * set, and requires that operand to be non-null and numeric before validating it in turn.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Represents a numeric unary expression (e.g., '-5').
 */
public abstract class NumericUnaryExpression extends NumericExpression 
	implements Operator {
	
	public Expression operand;
	
	/**
	 * Sets the operand argument.
	 * 
	 * @param operand The operand.
	 */
	public void setOperand(Expression operand) {
		this.operand = operand;
		if(operand != null) {
			operand.setParent(this);
		}
	}
	
	@Override
	public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
		// Dereferences the operand, so it must be set first.
		operand.substituteNode(oldNode, newNode);
	}
	
	@Override
	public void validate() {
		
		if(operand == null || !operand.isNumeric()) {
			throw new IllegalStateException("operand must be non-null numeric");
		}
		
		operand.validate();
	}
	
}
