/*
 * Base for functions that extract one numeric component from a single date-time argument.
 * getNumericValue() loads the date into a Calendar and hands it to the subclass's
 * getNumericValue(Calendar). A missing date view or date value gives null.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

public abstract class DateTimeElementFunction extends NumericExpression implements Function {

    public ExpressionList args;

    public abstract int getNumericValue(Calendar c);

    @Override
    public Number getNumericValue() {
        DateTimeValue dt = args.getItem(0).asDateTime();
        if (dt == null) { return null; }
        Date d = dt.getDateTimeValue();
        if (d == null) { return null; }
        // Calendar.getInstance uses the default time zone, so components are read in local time.
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return new Number(getNumericValue(c));
    }

    @Override
    public boolean hasArgs() { return (args != null); }

    @Override
    public boolean deferArgumentParsing() { return false; }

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
        // The null-item test comes before isDateTime, so an empty slot raises
        // IllegalStateException and not NullPointerException.
        if (args == null || args.itemCount() != 1 || args.getItem(0) == null || !args.getItem(0).isDateTime()) {
            throw new IllegalStateException("function requires exactly one date-time argument");
        }
        args.validate();
    }
}
