/*
 * Rounds its single numeric argument down to a whole number, passing through null when the
 * argument has no value.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Node in the expression tree describing a floor function.
 */
public final class Floor extends NumericFunction {

    @Override
    public Number getNumericValue() {
        Number value = argValue(0);
        if (value == null) return null;
        // Floors the double and then casts it to long, so -2.5 becomes -3.0 and then the integral
        // Number -3.
        return new Number((long)java.lang.Math.floor(value.doubleValue()));
    }

    @Override
    public void validate() {
        if (args == null || args.itemCount() != 1 || !args.getItem(0).isNumeric()) {
            throw new IllegalStateException("floor() requires exactly one numeric argument");
        }
        args.validate();
    }
}
