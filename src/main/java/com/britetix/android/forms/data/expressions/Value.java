package com.britetix.android.forms.data.expressions;

/**
 * Defines the generic interface for non-list and non-location expressions that produce values.
 */
public interface Value {

    /**
     * Returns the string value of the result of an evaluation, returning <code>null</code> if the
     * value is invalid.
     */
    public String getValue();

    /**
     * Returns <code>true</code> if the result value for this expression (if evaluated) would be a
     * non-<code>null</code> value.
     */
    public boolean hasValue();

}
