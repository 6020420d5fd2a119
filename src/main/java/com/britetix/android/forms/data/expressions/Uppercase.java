/*
 * Returns the string value of its single argument in upper case, passing null through. hasValue
 * calls getValue again each time and is true only for a non-empty result. validate requires
 * exactly one argument.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Converts the single value argument to upper-case.
 *
 */
public final class Uppercase extends Expression implements Function {

    public ExpressionList args;


    @Override
    public String getValue() {
        final Expression argument = args.getItem(0);
        final String argValue = argument.getValue();

        // toUpperCase with no argument uses the default locale, so some letters can convert
        // differently depending on the device locale.
        return argValue != null ? argValue.toUpperCase() : null;
    }


    @Override
    public boolean hasValue() {
        final String val = getValue();
        return val != null && val.length() > 0;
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
        if (args == null || args.itemCount() != 1) {
            throw new IllegalStateException("only accepts single argument");
        }

        args.validate();
    }

}
