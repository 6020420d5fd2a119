package com.britetix.android.forms.data.expressions;

/**
 * Counts the items of all of the arguments: a list argument (such as a path into a repeat, which
 * resolves to one node per row) counts each of its items, any other argument counts as one.
 */
public final class Count extends NumericExpression implements Function {

    public ExpressionList args;


    @Override
    public Number getNumericValue() {
        // Items are counted whether or not they hold a value; no arguments give 0.
        long count = 0;
        if (args != null) {
            for (final Expression expression : args.getSnapshotOfAllItems()) {
                count += expression.isList() ? expression.asList().getSnapshotOfAllItems().size() : 1;
            }
        }

        return new Number(count);
    }


    @Override
    public boolean hasArgs() {
        return args != null && args.itemCount() > 0;
    }


    @Override
    public boolean deferArgumentParsing() {
        // Deferred like sum(...), so a path into a repeat resolves to every row, not the first.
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
        if (args != null) {
            for (final Expression expression : args.getSnapshotOfAllItems()) {
                expression.validate();
            }
        }
    }

}
