/*
 * Single-argument function that inverts a boolean and keeps null as null. validate insists on
 * exactly one boolean argument before evaluation.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Implements a unary NOT function
 */
public final class LogicalNot extends BooleanExpression implements Function {

    public ExpressionList args;

    @Override
    public Boolean getBooleanValue() {
        // Read through asBoolean, which validate has confirmed the argument supports via
        // isBoolean.
        Boolean value = args.getItem(0).asBoolean().getBooleanValue();
        return value == null ? null : !value;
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
        // The count is checked before item 0 is read, so getItem(0) is only reached when exactly
        // one item exists.
        if (args == null || args.itemCount() != 1 || !args.getItem(0).isBoolean()) {
            throw new IllegalStateException("not(...) requires a single boolean argument");
        }
        args.validate();
    }

    @Override
    public boolean deferArgumentParsing() { return false; }
}
