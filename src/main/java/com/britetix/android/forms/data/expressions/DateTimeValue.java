package com.britetix.android.forms.data.expressions;

import java.util.Date;

public interface DateTimeValue extends Value {
    Date getDateTimeValue();
    /**
     * The flags say which parts are meaningful; a Date always carries both.
     */
    boolean hasDatePart();
    boolean hasTimePart();
}
