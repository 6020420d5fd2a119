/*
 * Boolean function that reports whether its single argument currently has a value. validate must
 * confirm exactly one argument before evaluation, because getBooleanValue reads item 0 directly.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Returns true if the data model node identified by the single argument has a value
 */
public class HasValue extends BooleanExpression implements Function {

    public ExpressionList args;

    @Override
    public Boolean getBooleanValue() {
        Value value = args.getItem(0);
        // A null first item counts as no value, so the result is never null.
        return value != null && value.hasValue();
    }

    @Override
    public boolean hasArgs() {
        return args != null;
    }

    @Override
    public void setArgs(ExpressionList args, DataModelNode parent) {
        this.args = args;
    }

    @Override
    public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
        args.substituteNode(oldNode, newNode);
    }


    @Override
    public void validate() {
        if (args == null || args.itemCount() != 1) {
            throw new IllegalStateException("only accepts single argument");
        }
        // Argument expressions are checked only after the count passes.
        args.validate();
    }

    @Override
    public boolean deferArgumentParsing() { return false; }

}
