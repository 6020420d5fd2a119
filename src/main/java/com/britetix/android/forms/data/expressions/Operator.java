package com.britetix.android.forms.data.expressions;

/**
 * Represents some type of mathmatical operation.
 */
public interface Operator {
	/**
	 * Gets the precedence level of an operator.
	 * 
	 * @return The precedence level.
	 */
	double getPrecendence();
}
