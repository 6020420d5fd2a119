/*
 * Returns the seconds field of the given calendar, from 0 to 59.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Calendar;

public final class Second extends DateTimeElementFunction {

	@Override
	public int getNumericValue(Calendar calendar) {
		return calendar.get(Calendar.SECOND);
	}

}
