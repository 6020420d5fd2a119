/*
 * Extracts the hour on the 24-hour clock, 0 to 23, from a date-time.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Calendar;

public final class Hour extends DateTimeElementFunction {

    @Override
    public int getNumericValue(Calendar value) {
        return value.get(Calendar.HOUR_OF_DAY);
    }
}
