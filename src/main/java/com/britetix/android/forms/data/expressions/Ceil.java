/*
 * Rounds its single numeric argument up to a whole number, and returns null when the argument has
 * no value.
 */
package com.britetix.android.forms.data.expressions;

public final class Ceil extends NumericFunction {

    @Override
    public Number getNumericValue() {
        Number number = argValue(0);
        // The value goes through double and is then cast to long, so 2.1 gives 3 and -2.5 gives
        // -2.
        return number == null ? null : new Number((long)java.lang.Math.ceil(number.doubleValue()));
    }

    @Override
    public void validate() {
        if (args == null || args.itemCount() != 1 || !args.getItem(0).isNumeric()) {
            throw new IllegalStateException("ceil() requires exactly one numeric argument");
        }
        args.validate();
    }
}
