/*
 * Formats a single date-time argument as year-month-day text, or returns null when the date has no
 * value. setArgs accepts zero or one argument, and validate then requires one date-time argument.
 */
package com.britetix.android.forms.data.expressions;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateString extends Expression implements Function {
    public Expression date;
    @Override
    public String getValue() {
        Date d = date.asDateTime().getDateTimeValue();
        // Formatting uses the default time zone, with zero padding, so month 3 and day 5 become 03
        // and 05.
        return (d == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(d));
    }

    @Override
    public boolean hasArgs() {
        return (date != null);
    }

    @Override
    public boolean hasValue() {
        // This evaluates the argument just as getValue does, so both need date to be set.
        return (date.asDateTime().getDateTimeValue() != null);
    }

    @Override
    public boolean deferArgumentParsing() { return false; }

    @Override
    public void setArgs(ExpressionList args, DataModelNode sourceNode) {
        // Zero arguments leave date null, which validate then rejects.
        if (args == null || args.itemCount() == 0) {
            date = null;
        } else if (args.itemCount() == 1){
            date = args.getItem(0);
        } else {
            throw new IllegalArgumentException("DateString accepts only 1 argument");
        }
    }

    @Override
    public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
        date.substituteNode(oldNode, newNode);
    }

    @Override
    public void validate() {
        if (date == null || !date.isDateTime()) {
            throw new IllegalStateException("DateString argument must be a non-null date");
        }
    }
}
