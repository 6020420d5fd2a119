/*
 * Reports whether the left numeric operand is strictly below the right.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Less-than comparison
 */
public final class LessThan extends OrderedComparison {

    @Override
    public double getPrecendence() { return 6; }

    @Override
    public Boolean getBooleanValue() {
        Number left = leftValue();
        Number right = rightValue();
        // Null if either side lacks a value.
        return (left != null && right != null) ? left.lessThan(right) : null;
    }
}
