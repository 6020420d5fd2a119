/*
 * Base for expressions with a boolean result. It renders that result as the strings true and
 * false, and reports a value only when getBooleanValue is non-null.
 */
package com.britetix.android.forms.data.expressions;

public abstract class BooleanExpression extends Expression implements BooleanValue {
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    @Override
    public String getValue() {
        Boolean val = getBooleanValue();
        // A null boolean maps to a null string, not to false.
        return (val == null ? null : (val ? TRUE : FALSE));
    }

    @Override
    public boolean hasValue() {
        return (getBooleanValue() != null);
    }

    @Override
    public BooleanValue asBoolean() {
        return this;
    }

    @Override
    public boolean isBoolean() {
        return true;
    }
}
