/*
 * Builds a time of day from hour, minute and second arguments, placed on the current date. Any
 * argument without a numeric view or value makes the result null. validate requires exactly three
 * numeric arguments and validates the list first. The result always reports a time part and no
 * date part.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

public final class CreateTime extends DateTimeExpression implements Function {

    public ExpressionList args;

    public Number argValue(int index) {
        // A null numeric view is treated as no value, not dereferenced.
        NumericValue value = args.getItem(index).asNumeric();
        return value == null ? null : value.getNumericValue();
    }

    @Override
    public Date getDateTimeValue() {
        Number hour = argValue(0);
        Number minute = argValue(1);
        Number second = argValue(2);
        if (hour == null || minute == null || second == null) { return null; }
        // The Calendar is not cleared, so the date part stays today's date from
        // Calendar.getInstance; only hour, minute, second and millisecond are replaced.
        Calendar c = Calendar.getInstance();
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
        // The list is validated before the numeric check, so nested errors surface first.
        boolean valid = (args != null && args.itemCount() == 3);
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
            throw new IllegalStateException("function requires 3 numeric arguments: time(hour, minute, second)");
        }
    }

    @Override
    public boolean hasDatePart() {
        return false;
    }

    @Override
    public boolean hasTimePart() {
        return true;
    }
}
