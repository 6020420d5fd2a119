/*
 * Parses the string value of the single argument as a double. A null value gives null, and any
 * failure in reading or parsing gives NaN. validate requires exactly one argument.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Returns the numeric-conversion of the specified value, or NaN if it can't be parsed.
 *
 */
public final class ToNumber extends NumericExpression implements Function {

    public ExpressionList args;


    @Override
    public Number getNumericValue() {
        // Every Exception is caught here, so a missing argument list or item also yields NaN
        // instead of throwing.
        try {
            final Expression argument = args.getItem(0);
            final String argValue = argument.getValue();

            if (argValue == null) {
                return null;
            }

            // Double.valueOf trims surrounding whitespace and accepts exponent forms, so " 1.5e3 "
            // gives 1500.0, while "abc" throws and becomes NaN.
            final Double d = Double.valueOf(argValue);
            return new Number(d);
        } catch (final Exception e) {
            return new Number(Double.NaN);
        }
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
