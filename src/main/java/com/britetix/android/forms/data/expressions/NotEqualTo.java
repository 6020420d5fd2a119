/*
 * Negates operandsMatch, so the result is never null, even when operands are missing.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Negative-equality comparison (string or numeric)
 */
public final class NotEqualTo extends UnorderedComparison {

    @Override
    public double getPrecendence() { return 6; }

    @Override
    public Boolean getBooleanValue() {
        return !operandsMatch();
    }
}
