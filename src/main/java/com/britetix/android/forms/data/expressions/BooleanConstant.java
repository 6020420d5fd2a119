/*
 * Base for boolean constants parsed as zero-argument functions. setArgs rejects any argument and
 * records that the call happened, while validation and node substitution have nothing to do.
 */
package com.britetix.android.forms.data.expressions;

public abstract class BooleanConstant extends BooleanExpression implements Function {

    public boolean argsSet;

    @Override
    public boolean hasArgs() { return argsSet; }

    @Override
    public boolean deferArgumentParsing() { return false; }

    @Override
    public void setArgs(ExpressionList args, DataModelNode sourceNode) {
        // A null list and an empty list both count as no arguments.
        if (!(args == null || args.itemCount() == 0)) {
            throw new IllegalArgumentException("boolean constant cannot have arguments");
        }
        argsSet = true;
    }

    @Override
    public void validate() {

    }

    @Override
    public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
    }
}
