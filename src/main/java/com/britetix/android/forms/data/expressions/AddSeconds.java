/*
 * Shifts a date-time argument by a whole number of seconds through Calendar.add, and always
 * reports a time part.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Calendar;

public final class AddSeconds extends DateTimeAdditionFunction {
    @Override
    public void add(Calendar c, int amt) {
        c.add(Calendar.SECOND, amt);
    }

    @Override
    public boolean hasTimePart() { return true; }
}
