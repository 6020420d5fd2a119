package com.britetix.android.forms.data.expressions;

/**
 * Node in the expression tree signifying a logical constant yielding <code>false</code>.
 */
public final class FalseConstant extends BooleanConstant {

    @Override
    public Boolean getBooleanValue() {
        // Always false, whatever the operands or data.
        return false;
    }
}
