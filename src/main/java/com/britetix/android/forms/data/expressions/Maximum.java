package com.britetix.android.forms.data.expressions;

/**
 * Returns the maximum argument value or null. If there are multiple arguments
 * strictly greater than all others, the first one encountered is returned (mainly
 * useful for dates and times).
 */
public final class Maximum extends NumericFunction {

    @Override
    public Number getNumericValue() {
        Number max = null;
        for (int i = 0; i < argCount(); i++) {
            Number next = argValue(i);
            if (null != next) {
                // Null arguments are skipped, and all-null gives null. The strict comparison keeps
                // the first tie, so (3, null, 7, 7) returns the first 7.
                if (null == max || next.greaterThan(max)) {
                    max = next;
                }
            }
        }
        return max;
    }
}
