/*
 * Multiplies the two numeric operands via Number.multiply, at the same precedence 9 as modulus.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Multiplication
 */
public final class Multiply extends NumericBinaryExpression {

    @Override
    public double getPrecendence() { return 9; }

    @Override
    public Number getNumericValue() {
        return Number.multiply(leftValue(), rightValue());
    }
}
