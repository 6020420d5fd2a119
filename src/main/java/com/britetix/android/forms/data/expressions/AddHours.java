/*
 * Shifts a date-time argument by a whole number of hours through Calendar.add, and always reports
 * a time part.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Calendar;

public final class AddHours extends DateTimeAdditionFunction {
    @Override
    public void add(Calendar c, int amt) {
        c.add(Calendar.HOUR_OF_DAY, amt);
    }

    @Override
    public boolean hasTimePart() { return true; }
}
