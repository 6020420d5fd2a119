/*
 * Gives the month numbered from 1, e.g. January, which Calendar reports as 0, becomes 1.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Calendar;

public final class Month extends DateTimeElementFunction {

    @Override
    public int getNumericValue(Calendar value) {
        return value.get(Calendar.MONTH) + 1;
    }

}
