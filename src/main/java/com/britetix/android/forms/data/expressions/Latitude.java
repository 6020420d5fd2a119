/*
 * Numeric function that reads the latitude, in degrees, from its single location argument, giving
 * null when no location is available. validate requires exactly one argument that reports itself
 * as a location, which getNumericValue relies on when it converts item 0.
 */
package com.britetix.android.forms.data.expressions;

import android.location.Location;

/**
 * Extracts the latitude from a location value
 */
public final class Latitude extends NumericExpression implements Function {

    public ExpressionList args;

    @Override
    public Number getNumericValue() {
        Number result = null;
        // Any exception while fetching the argument or its location is swallowed, so evaluation
        // yields null instead of failing.
        try {
            LocationValue locationValue = args.getItem(0).asLocation();
            Location location = locationValue == null ? null : locationValue.getLocationValue();
            if (null != location) {
                result = new Number(location.getLatitude());
            }
        } catch (Exception ex) {
            // an unavailable location yields no value
        }
        return result;
    }

    @Override
    public boolean hasArgs() {
        return args != null;
    }

    @Override
    public void setArgs(ExpressionList args, DataModelNode parent) {
        this.args = args;
    }

    @Override
    public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
        args.substituteNode(oldNode, newNode);
    }


    @Override
    public void validate() {
        // Item 0 is null-checked before isLocation so a null item fails this check rather than
        // throwing.
        if (args == null || args.itemCount() != 1 || args.getItem(0) == null || !args.getItem(0).isLocation()) {
            throw new IllegalStateException("function requires exactly one location argument");
        }
        args.validate();
    }

    @Override
    public boolean deferArgumentParsing() { return false; }
}
