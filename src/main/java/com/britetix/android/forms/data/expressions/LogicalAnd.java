/*
 * Boolean AND that yields null, not false, when either side has no value, even if the other side
 * is false.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Logical AND of two boolean values
 */
public final class LogicalAnd extends BooleanBinaryExpression {

    @Override
    public double getPrecendence() { return 5; }

    @Override
    public Boolean getBooleanValue() {
        Boolean left = leftValue();
        Boolean right = rightValue();
        return (left != null && right != null) ? Boolean.valueOf(left.booleanValue() && right.booleanValue()) : null;
    }
}
