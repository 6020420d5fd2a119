/*
 * Rounds its first argument half up, to the scale given by an optional second argument, or to zero
 * places when there is none.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Rounds a number to the nearest integral value (or a defined scale).
 */
public final class Round extends NumericFunction {

	@Override
	public Number getNumericValue() {
		Number number = argValue(0);
		// With one argument the scale stays 0, so decimal 2.5 becomes 3.0.
		Number precisionNumber = args.itemCount() == 2 ? argValue(1) : null;
		
		int precision = 0;
		Number result = null;
		// A first argument with no value gives null rather than zero.
		if(number != null) {
			if(precisionNumber != null) {
				// Throws IllegalStateException for a fractional scale such as 1.5; 2.0 is accepted
				// as 2.
				precision = precisionNumber.intValue();
			}
			result = number.round(precision);
		}
		return result;
	}
	
	@Override
	public void validate() {
		if(args == null || (args.itemCount() != 1 && args.itemCount() != 2)) {
			throw new IllegalStateException("round() only accepts one or two arguments");
		}
		if(!args.getItem(0).isNumeric()) {
			throw new IllegalStateException("round() first argument must be numeric");
		}
		if(args.itemCount() == 2 && !args.getItem(1).isNumeric()) {
			throw new IllegalStateException("round() second argument must be numeric");
		}
		args.validate();
	}

}
