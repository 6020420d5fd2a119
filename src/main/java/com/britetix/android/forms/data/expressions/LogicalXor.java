/*
 * Exclusive OR of two booleans at precedence 4.5, between OR and AND; null when either operand has
 * no value.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Logical exclusive-or
 */
public final class LogicalXor extends BooleanBinaryExpression {

    @Override
    public double getPrecendence() { return 4.5; }

    @Override
    public Boolean getBooleanValue() {
        Boolean left = leftValue();
        Boolean right = rightValue();
        return (left != null && right != null) ? left ^ right : null;
    }
}
