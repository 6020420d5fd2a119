package com.britetix.android.forms.data.expressions;

/**
 * The fixed-value for the boolean <i>true</i> state.
 *
 */
public final class TrueConstant extends BooleanConstant {

    @Override
    public Boolean getBooleanValue() {
        // The result is the same for every evaluation.
        return Boolean.TRUE;
    }

}
