/*
 * Boolean OR that treats a missing operand as false, so the result is never null.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Logical OR of two boolean values
 */
public final class LogicalOr extends BooleanBinaryExpression {

    @Override
    public double getPrecendence() { return 4; }

    @Override
    public Boolean getBooleanValue() {
        Boolean left = leftValue();
        Boolean right = rightValue();
        // e.g. null OR true gives true.
        return (left != null && left) || (right != null && right);
    }
}
