package com.britetix.android.forms.data.expressions;

/**
 * Returns the minimum argument value or null. If there are multiple arguments
 * strictly less than all others, the first one encountered is returned (mainly
 * useful for dates and times).
 */
public final class Minimum extends NumericFunction {

    @Override
    public Number getNumericValue() {
        Number min = null;
        for (int i = 0; i < argCount(); i++) {
            Number next = argValue(i);
            if (null != next) {
                // Null arguments are skipped, and all-null gives null. The strict comparison keeps
                // the first tie, so (5, 2, null, 2) returns the first 2.
                if (null == min || next.lessThan(min)) {
                    min = next;
                }
            }
        }
        return min;
    }
}
