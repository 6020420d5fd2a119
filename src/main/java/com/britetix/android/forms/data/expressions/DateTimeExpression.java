package com.britetix.android.forms.data.expressions;

import com.britetix.android.forms.data.answers.DateAnswer;
import com.britetix.android.forms.data.answers.DateTimeAnswer;
import com.britetix.android.forms.data.answers.TimeAnswer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Base class for expressions that result in date-time values.
 */
public abstract class DateTimeExpression extends Expression implements DateTimeValue {

    @Override
    public String getValue() {
        Date value = getDateTimeValue();
        if (value == null) { return null; }
        // Written like the matching answer type saves its value, so a calculated date, time or
        // date-time answer can parse it back.
        String format = !hasDatePart() ? TimeAnswer.WRITE_FORMAT
                : hasTimePart() ? DateTimeAnswer.WRITE_FORMAT : DateAnswer.WRITE_FORMAT;
        return new SimpleDateFormat(format).format(value);
    }

    @Override
    public boolean hasValue() {
        return getDateTimeValue() != null;
    }

    @Override
    public DateTimeValue asDateTime() {
        return this;
    }

    @Override
    public boolean isDateTime() {
        return true;
    }

    /**
     * Moves the date to 1 January 1970 in the default time zone, keeping the time of day.
     */
    public static Date removeDatePart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(1970, Calendar.JANUARY, 1);
        return c.getTime();
    }

    /**
     * Moves the time to midnight in the default time zone, keeping the date.
     */
    public static Date removeTimePart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
