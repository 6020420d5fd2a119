/*
 * Compares two numeric operands and answers whether the left is at least the right.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Greater-than-or-equal comparison
 */
public final class GreaterThanOrEqualTo extends OrderedComparison {

    @Override
    public double getPrecendence() { return 6; }

    @Override
    public Boolean getBooleanValue() {
        Number left = leftValue();
        Number right = rightValue();
        // A missing operand gives null, not false.
        return (left != null && right != null) ? left.greaterThanOrEqualTo(right) : null;
    }
}
