package com.britetix.android.forms.data.expressions;

/**
 * Node in the expression tree signifying "greater than" ("gt") comparison, which yields <code>true</code> if the left
 * operand is greater than the right side of the operator; <code>false</code> otherwise.
 */
public final class GreaterThan extends OrderedComparison {

    @Override
    public double getPrecendence() {
        // This matches GreaterThanDateTime, so either variant picked for '>' binds the same. With
        // equal precedence, "a gt b gt c" groups as (a gt b) gt c.
        return 6;
    }

    @Override
    public Boolean getBooleanValue() {
        Number left = leftValue();
        Number right = rightValue();
        // An operand without a value yields null, not false.
        if (left == null || right == null) return null;
        return left.greaterThan(right) ? Boolean.TRUE : Boolean.FALSE;
    }
}
