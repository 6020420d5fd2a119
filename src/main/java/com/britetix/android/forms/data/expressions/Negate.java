/*
 * Unary minus computed as zero minus the operand, at precedence 16.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Numeric negation (unary minus)
 */
public final class Negate extends NumericUnaryExpression {

    @Override
    public double getPrecendence() { return 16; }

    @Override
    public Number getNumericValue() {
        NumericValue value = operand.asNumeric();
        // An operand that cannot be read as numeric gives null.
        return value == null ? null : Number.subtract(Number.ZERO, value.getNumericValue());
    }
}
