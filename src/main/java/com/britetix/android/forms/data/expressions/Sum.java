/*
 * Totals numeric values from an argument list, flattening nested lists so that their numeric items
 * are added too. getNumericValue starts at zero and passes each argument through the static add
 * helper, which recurses into list items. Null values, and items that are neither numeric nor
 * lists, leave the running total unchanged. validate checks each argument in order.
 */
package com.britetix.android.forms.data.expressions;

import java.util.List;

/**
 * Adds all of the numeric arguments, descending into list arguments.
 *
 */
public final class Sum extends NumericExpression implements Function {

    public ExpressionList args;


    @Override
    public Number getNumericValue() {
        // With no arguments, or with only null or non-numeric ones, the result is zero rather than
        // null.
        Number sum = Number.ZERO;
        if (args != null) {
            for (final Expression expression : args.getSnapshotOfAllItems()) {
                sum = add(sum, expression);
            }
        }

        return sum;
    }


    /**
     * Returns currentSum plus what one expression contributes. In a non-empty list, numeric items
     * add their value and list items recurse. A null or empty list falls through to the numeric
     * check below, so an expression that is both a list and numeric is then added as a single
     * number.
     */
    public static Number add(final Number currentSum, final Expression expression) {
        if (expression == null) {
            return currentSum;
        }

        if (expression.isList()) {
            final ValueList expressions = expression.asList();

            if (expressions != null) {
                final List list = expressions.getSnapshotOfAllItems();
                if (list.size() >= 1) {
                    Number sum = currentSum;
                    for (final Object o : list) {
                        final Expression e = (Expression) o;

                        final boolean itemIsNumeric = e.isNumeric();
                        // A non-numeric item equal to the enclosing list would otherwise make add
                        // walk the same list again.
                        if (e.equals(expression) && !itemIsNumeric) {
                            continue;   // don't recurse into the list itself
                        }

                        if (itemIsNumeric) {
                            final NumericValue value = e.asNumeric();
                            if (value != null) {
                                final Number i = value.getNumericValue();
                                if (i == null) {
                                    continue;    // null doesn't affect anything
                                }

                                sum = Number.add(sum, i);
                            }
                        } else if (e.isList()) {
                            // For the arguments 2 and [3, null, 4], the total goes 0, 2, 5, 9, and
                            // the null item is skipped.
                            sum = add(sum, e);
                        }
                    }

                    return sum;
                }
            }
        }

        if (expression.isNumeric()) {
            final NumericValue value = expression.asNumeric();
            if (value != null) {
                final Number i = value.getNumericValue();
                if (i != null) {
                    return Number.add(currentSum, i);
                }
            }
        }

        return currentSum;
    }


    @Override
    public boolean hasArgs() {
        // Requires at least one item, not just a list object.
        return args != null && args.itemCount() > 0;
    }


    @Override
    public boolean deferArgumentParsing() {
        return true;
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
        // A null argument list is accepted and validates as empty.
        if (args != null) {
            for (final Expression expression : args.getSnapshotOfAllItems()) {
                expression.validate();
            }
        }
    }

}
