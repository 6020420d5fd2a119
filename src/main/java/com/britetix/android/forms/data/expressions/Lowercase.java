/*
 * String function that lowercases its single argument, passing null through, while hasValue treats
 * an empty result as no value. validate requires exactly one argument because getValue reads item
 * 0 without checking the count.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Converts string to lowercase
 */
public final class Lowercase extends Expression implements Function {

    public ExpressionList args;

    @Override
    public String getValue() {
        String value = args.getItem(0).getValue();
        // toLowerCase without arguments uses the default locale, so results can vary with the
        // device's locale settings.
        return value != null ? value.toLowerCase() : null;
    }

    @Override
    public boolean hasArgs() {
        return args != null;
    }

    @Override
    public boolean hasValue() {
        String value = getValue();
        // e.g. an empty answer lowercases to an empty string and reports false.
        return value != null && value.length() > 0;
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
        args.validate();
    }

    @Override
    public boolean deferArgumentParsing() { return false; }
}
