/*
 * Raises the first of exactly two numeric arguments to the second; the result is always decimal
 * because Number.power goes through Math.pow.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Function that raises a base to some power.
 */
public final class Power extends NumericFunction {

	@Override
	public Number getNumericValue() {
		// Gives null if either argument has no value, because Number.power returns null then.
		return Number.power(argValue(0), argValue(1));
	}

	@Override
	public void validate() {
		if(args == null || args.itemCount() != 2) {
			throw new IllegalStateException("power() accepts exactly two arguments");
		}
		if(!args.getItem(0).isNumeric()) {
			throw new IllegalStateException("round() base argument must be numeric");
		}
		if(!args.getItem(1).isNumeric()) {
			throw new IllegalStateException("round() exponent argument must be numeric");
		}
		args.validate();
	}
}
