/*
 * Shifts a date by whole years through Calendar.add, which clamps day 29 of month 2 in a non-leap
 * year, and always reports a date part.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Calendar;

public final class AddYears extends DateTimeAdditionFunction {
    @Override
    public void add(Calendar c, int amt) {
        c.add(Calendar.YEAR, amt);
    }

    @Override
    public boolean hasDatePart() { return true; }
}
