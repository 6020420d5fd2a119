/*
 * Builds a date-time from six numeric argument expressions: year, month (given as 1 to 12), day,
 * hour, minute and second. If any argument has no value, the result is null. validate requires
 * exactly six numeric arguments and validates the list first. The result is truncated to whole
 * seconds and always reports both a date part and a time part.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

public final class CreateDateTime extends DateTimeExpression implements Function {

    public ExpressionList args;

    public Number argValue(int index) {
        return args.getItem(index).asNumeric().getNumericValue();
    }

    @Override
    public Date getDateTimeValue() {
        Number year = argValue(0);
        Number month = argValue(1);
        Number day = argValue(2);
        Number hour = argValue(3);
        Number minute = argValue(4);
        Number second = argValue(5);
        if (year == null || month == null || day == null ||
                hour == null || minute == null || second == null) {
            return null;
        }

        // The Calendar starts at the current instant, and then each field from year down to
        // millisecond is set from the arguments.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year.intValue());
        c.set(Calendar.MONTH, month.intValue() - 1); // Calendar months are zero-based
        c.set(Calendar.DAY_OF_MONTH, day.intValue());
        // The hour is on the 0 to 23 scale, so 14 means 2 pm. Under lenient Calendar, hour 24
        // rolls over to midnight of the next day.
        c.set(Calendar.HOUR_OF_DAY, hour.intValue());
        c.set(Calendar.MINUTE, minute.intValue());
        c.set(Calendar.SECOND, second.intValue());
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    @Override
    public boolean hasArgs() {
        return (args != null);
    }

    @Override
    public boolean deferArgumentParsing() {
        return false;
    }

    @Override
    public void setArgs(ExpressionList args, DataModelNode sourceNode) {
        this.args = args;
    }

    @Override
    public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
        args.substituteNode(oldNode, newNode);
    }

    @Override
    public void validate() {
        // The list is validated before the per-argument numeric check, so nested errors are raised
        // first.
        boolean valid = (args != null && args.itemCount() == 6);
        if (valid) {
            args.validate();
            for (int i = 0; i < args.itemCount(); ++i) {
                if (!args.getItem(i).isNumeric()) {
                    valid = false;
                    break;
                }
            }
        }
        if (!valid) {
            throw new IllegalStateException("function requires 6 numeric arguments: datetime(year, month, day, hour, minute, second)");
        }
    }

    @Override
    public boolean hasDatePart() {
        return true;
    }

    @Override
    public boolean hasTimePart() {
        return true;
    }
}
