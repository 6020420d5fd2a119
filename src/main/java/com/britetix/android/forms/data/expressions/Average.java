/*
 * Averages its numeric arguments; a null value adds nothing to the sum but still counts in the
 * divisor.
 */
package com.britetix.android.forms.data.expressions;

public final class Average extends NumericFunction {
    @Override
    public Number getNumericValue() {
        Number sum = argValue(0);
        if (sum == null) { sum = Number.ZERO; }
        for (int i = 1; i < argCount(); ++i) {
            Number val = argValue(i);
            if (val != null) {
                sum = Number.add(sum, val);
            }
        }
        // For the arguments 2, null and 4, the sum is 6 and the result is 6 / 3 = 2.
        return Number.divide(sum, new Number(argCount()));
    }
}
