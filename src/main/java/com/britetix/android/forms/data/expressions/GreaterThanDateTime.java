package com.britetix.android.forms.data.expressions;

/**
 * Node in the expression tree signifying "greater than" date/time comparison, which yields <code>true</code>
 * if the left operand is greater than the right side of the operator; <code>false</code> otherwise.
 */
public final class GreaterThanDateTime extends OrderedDateTimeComparison {

    @Override
    public double getPrecendence() {
        // This matches GreaterThan, so whichever variant '>' selects, the tree shape is the same.
        return 6;
    }

    @Override
    public boolean getBooleanValue(int result) {
        // Only a strictly positive comparison result gives true, so equal date/times give false.
        return result > 0;
    }
}
