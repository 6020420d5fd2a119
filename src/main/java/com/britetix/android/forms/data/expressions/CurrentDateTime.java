/*
 * Zero-argument function that yields the current date and time, truncated to whole seconds. The
 * clock is read again on each evaluation. setArgs rejects arguments and marks them as set, while
 * validate and substituteNode do nothing.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

public final class CurrentDateTime extends DateTimeExpression implements Function {

    public boolean argsSet;

    @Override
    public Date getDateTimeValue() {
        Calendar c = Calendar.getInstance();
        // Dropping milliseconds matches the second precision that the other date-time constructors
        // in this package produce.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    @Override
    public boolean hasArgs() {
        return argsSet;
    }

    @Override
    public boolean deferArgumentParsing() {
        return false;
    }

    @Override
    public void setArgs(ExpressionList args, DataModelNode sourceNode) {
        // A null list and an empty list are both accepted as no arguments.
        if (!(args == null || args.itemCount() == 0)) {
            throw new IllegalArgumentException("function does not accept arguments");
        }
        argsSet = true;
    }

    @Override
    public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {

    }

    @Override
    public void validate() {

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
