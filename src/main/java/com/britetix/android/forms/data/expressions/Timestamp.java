package com.britetix.android.forms.data.expressions;

import com.britetix.android.forms.data.answers.Answer;

import java.util.Date;

/**
 * Returns the timestamp of the specified answer node, which must be the single argument.
 *
 */
public class Timestamp extends DateTimeExpression implements Function {

    public ExpressionList args;


    @Override
    public DateTimeValue asDateTime() {
        return this;
    }


    /**
     * The casts depend on validate() having confirmed a single NodeExpression argument whose node
     * is an Answer. Any other shape throws ClassCastException here.
     */
    @Override
    public Date getDateTimeValue() {
        // The argument to this function is not dereferenced by getValue(),
        // but instead we get the actual node - we need the timestamp
        // rather than the value of the question.
        return ((Answer) ((NodeExpression) args.getItem(0)).node).getTimestamp();
    }


    @Override
    public boolean hasDatePart() {
        // A timestamp always carries both parts, so subtraction and comparison never strip either
        // part from it.
        return true;
    }


    @Override
    public boolean hasTimePart() {
        return true;
    }


    @Override
    public boolean hasArgs() {
        return args != null;
    }


    @Override
    public boolean deferArgumentParsing() {
        return false;
    }


    @Override
    public void setArgs(final ExpressionList newArgs, final DataModelNode contextNode) {
        args = newArgs;
    }


    @Override
    public void substituteNode(final DataModelNode oldNode, final DataModelNode newNode) {
        args.substituteNode(oldNode, newNode);
    }


    @Override
    public void validate() {
        // Only a direct question reference is accepted. A computed expression or a literal is
        // rejected, even if it holds a date.
        if (args == null || args.itemCount() != 1 || !(args.getItem(0) instanceof NodeExpression)
            || !(((NodeExpression) args.getItem(0)).node instanceof Answer)) {
            throw new IllegalStateException(
                "dm_timestamp(...) requires a single form question as its argument");
        }

        args.validate();
    }


    @Override
    public boolean isDateTime() {
        return true;
    }

}
