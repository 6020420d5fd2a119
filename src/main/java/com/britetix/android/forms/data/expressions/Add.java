/*
 * Numeric binary expression that adds its left and right operand values with Number.add, at
 * precedence 8.
 */
package com.britetix.android.forms.data.expressions;

public final class Add extends NumericBinaryExpression {

    @Override
    public Number getNumericValue() {
        return Number.add(leftValue(), rightValue());
    }

    @Override
    public double getPrecendence() {
        return 8;
    }
}
