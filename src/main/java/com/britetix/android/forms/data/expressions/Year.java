package com.britetix.android.forms.data.expressions;

import java.util.Calendar;

/**
 * Returns the year from the specified date-time argument.
 *
 */
public final class Year extends DateTimeElementFunction {

    @Override
    public int getNumericValue(final Calendar cal) {
        // Calendar.YEAR gives the full year number, not an offset from 1900.
        return cal.get(Calendar.YEAR);
    }

}
