/*
 * Extracts the day of the month, 1 to 31, from its date-time argument.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Calendar;

public final class Day extends DateTimeElementFunction {
    @Override
    public int getNumericValue(Calendar c) {
        return c.get(Calendar.DAY_OF_MONTH);
    }
}
