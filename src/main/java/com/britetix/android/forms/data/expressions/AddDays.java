/*
 * Shifts a date argument by a whole number of days through Calendar.add, and always reports a date
 * part.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Calendar;

public final class AddDays extends DateTimeAdditionFunction {
    @Override
    public void add(Calendar c, int amt) {
        c.add(Calendar.DAY_OF_MONTH, amt);
    }

    @Override
    public boolean hasDatePart() { return true; }
}
