/*
 * Extracts the minute within the hour, 0 to 59, from a date-time.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Calendar;

public final class Minute extends DateTimeElementFunction {

    @Override
    public int getNumericValue(Calendar value) {
        return value.get(Calendar.MINUTE);
    }
}
