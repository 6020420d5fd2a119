/*
 * Remainder of the left operand divided by the right, at precedence 9; null and zero handling are
 * left to Number.modulus.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Numeric modulus (remainder from division)
 */
public final class Modulus extends NumericBinaryExpression {

    @Override
    public double getPrecendence() { return 9; }

    @Override
    public Number getNumericValue() {
        return Number.modulus(leftValue(), rightValue());
    }
}
