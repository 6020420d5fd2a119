/*
 * Shifts a date-time argument by a whole number of minutes through Calendar.add, and always
 * reports a time part.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Calendar;

public final class AddMinutes extends DateTimeAdditionFunction {
    @Override
    public void add(Calendar c, int amt) {
        c.add(Calendar.MINUTE, amt);
    }

    @Override
    public boolean hasTimePart() { return true; }
}
