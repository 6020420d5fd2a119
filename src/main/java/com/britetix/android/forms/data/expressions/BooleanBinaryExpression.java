/*
 * Boolean operator whose two operands must both be boolean expressions. validate checks this
 * before it recurses into each operand.
 */
package com.britetix.android.forms.data.expressions;

public abstract class BooleanBinaryExpression extends BooleanBinaryBase {

    /**
     * Unwraps the left operand's boolean value, which may be null when that operand has no value.
     */
    public Boolean leftValue() {
        return left.asBoolean().getBooleanValue();
    }

    public Boolean rightValue() { return right.asBoolean().getBooleanValue(); }

    @Override
    public void validate() {
        // The type check runs before validation, so a wrong operand type is reported before any
        // nested error.
        if (left == null || !left.isBoolean()) {
            throw new IllegalStateException("left operand must be non-null boolean");
        }
        if (right == null || !right.isBoolean()) {
            throw new IllegalStateException("right operand must be non-null boolean");
        }
        left.validate();
        right.validate();
    }
}
