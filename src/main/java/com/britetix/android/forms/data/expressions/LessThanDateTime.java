/*
 * Yields true only when the signed date-time comparison result is negative.
 */
package com.britetix.android.forms.data.expressions;

public final class LessThanDateTime extends OrderedDateTimeComparison {

    @Override
    public boolean getBooleanValue(int comparison) { return comparison < 0; }

    @Override
    public double getPrecendence() { return 6; }

}
