/*
 * Base for functions that shift a date-time by a whole amount in one calendar unit. It takes the
 * date expression and the amount expression as its two arguments. getDateTimeValue evaluates both,
 * copies the date into a Calendar and lets the subclass's add apply the amount to its own field.
 * Date and time parts come from the date argument unless a subclass overrides them.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

public abstract class DateTimeAdditionFunction extends DateTimeExpression implements Function {
    public Expression date;
    public Expression addition;

    @Override
    public Date getDateTimeValue() {
        DateTimeValue dateValue = date.asDateTime();
        NumericValue amountValue = addition.asNumeric();
        // If either side lacks a typed view or a value, the result is null instead of an
        // exception.
        Date dt = dateValue == null ? null : dateValue.getDateTimeValue();
        Number n = amountValue == null ? null : amountValue.getNumericValue();
        if (dt == null || n == null) {
            return null;
        } else {
            Calendar c = Calendar.getInstance();
            c.setTime(dt);
            // The amount is converted with intValue, and a negative amount shifts backward;
            // AddDays with -3 moves three days earlier.
            add(c, n.intValue());
            return c.getTime();
        }
    }

    /**
     * Subclasses apply amt to one Calendar field, and Calendar.add carries overflow upward, so
     * adding 90 minutes adds 1 hour and 30 minutes.
     */
    public abstract void add(Calendar c, int amt);

    @Override
    public boolean hasArgs() {
        return (date != null && addition != null);
    }

    @Override
    public boolean hasDatePart() {
        // This needs date to be set, and passes on whatever the date argument reports.
        return date.asDateTime().hasDatePart();
    }

    @Override
    public boolean hasTimePart() {
        return date.asDateTime().hasTimePart();
    }

    @Override
    public boolean deferArgumentParsing() { return false; }

    @Override
    public void setArgs(ExpressionList args, DataModelNode sourceNode) {
        // Zero arguments clear both fields, so hasArgs becomes false.
        if (args == null || args.itemCount() == 0) {
            date = null;
            addition = null;
        } else if (args.itemCount() == 2){
            date = args.getItem(0);
            addition = args.getItem(1);
        } else {
            throw new IllegalArgumentException("DateTime addition function accepts exactly 2 arguments");
        }
    }

    @Override
    public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
        date.substituteNode(oldNode, newNode);
        addition.substituteNode(oldNode, newNode);
    }

    @Override
    public void validate() {
        if (date == null || !date.isDateTime()) {
            throw new IllegalStateException("DateTime addition function first argument must be a non-null date");
        }
        if (addition == null || !addition.isNumeric()) {
            throw new IllegalStateException("DateTime addition function second argument must be a non-null numeric");
        }
    }
}
