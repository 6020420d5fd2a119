/*
 * Builds a midnight date from year, month and day argument expressions, with the month given as 1
 * to 12. validate requires exactly three numeric arguments and validates the list before it checks
 * their types. getDateTimeValue returns null if any argument has no value. The expression always
 * reports a date part and no time part.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

public final class CreateDate extends DateTimeExpression implements Function {

    public ExpressionList args;

    /**
     * Reads one argument through its numeric view; getDateTimeValue asks for indexes 0 to 2.
     */
    public Number argValue(int index) {
        return args.getItem(index).asNumeric().getNumericValue();
    }

    @Override
    public Date getDateTimeValue() {
        Number year = argValue(0);
        Number month = argValue(1);
        Number day = argValue(2);
        if (year == null || month == null || day == null) { return null; }
        // All fields are cleared, so the time of day is midnight.
        Calendar c = Calendar.getInstance();
        c.clear();
        // Calendar is lenient by default, so out-of-range fields roll over: month 2, day 30 of a
        // non-leap year becomes month 3, day 2.
        c.set(Calendar.YEAR, year.intValue());
        c.set(Calendar.MONTH, month.intValue() - 1); // Calendar months are zero-based
        c.set(Calendar.DAY_OF_MONTH, day.intValue());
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
        // The argument list is validated before the numeric check, so a broken nested argument
        // throws its own error first.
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
            throw new IllegalStateException("function requires 3 numeric arguments: date(year, month, day)");
        }
    }

    @Override
    public boolean hasDatePart() {
        return true;
    }

    @Override
    public boolean hasTimePart() {
        return false;
    }
}
