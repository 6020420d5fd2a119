/*
 * Shifts a date by whole months through Calendar.add, which clamps day 31 to a shorter month's
 * last day, and always reports a date part.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Calendar;

public final class AddMonths extends DateTimeAdditionFunction {
    @Override
    public void add(Calendar c, int amt) {
        c.add(Calendar.MONTH, amt);
    }

    @Override
    public boolean hasDatePart() { return true; }
}
