/*
 * Yields true when the signed date-time comparison result is zero or negative.
 */
package com.britetix.android.forms.data.expressions;

public final class LessThanOrEqualToDateTime extends OrderedDateTimeComparison {

    @Override
    public boolean getBooleanValue(int comparison) { return comparison <= 0; }

    @Override
    public double getPrecendence() { return 6; }

}
