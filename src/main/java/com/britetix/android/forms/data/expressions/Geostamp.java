/*
 * Yields the geostamp location recorded on the form question given as its only argument. The
 * parser attaches the argument list through setArgs, then validate checks that it holds exactly
 * one NodeExpression over an Answer. getLocationValue relies on that check when it casts without
 * testing. hasValue and getValue each read the location afresh through getLocationValue, and
 * getValue formats it with LocationAnswer.locationToString.
 */
package com.britetix.android.forms.data.expressions;

import android.location.Location;

import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.LocationAnswer;

/**
 * Node in the expression tree yielding the geostamp of a form question.
 */
public class Geostamp extends Expression implements Function, LocationValue {
    public ExpressionList args;

    /*
     * Implementation of LocationValue (non-Javadoc)
     */
    @Override
    public Location getLocationValue() {
        // validate() ensures the argument node is an Answer
        return ((Answer)((NodeExpression)args.getItem(0)).node).getGeostamp();
    }

    /*
     * Implementation of Function (non-Javadoc)
     */
    @Override
    public boolean deferArgumentParsing() {
        // Arguments are resolved at parse time, so a path argument becomes a NodeExpression, which
        // is the shape validate demands.
        return false;
    }

    @Override
    public boolean hasArgs() {
        // The parser checks this after inserting the function; while args is null, it expects an
        // argument list next.
        return args != null;
    }

    @Override
    public void setArgs(ExpressionList arguments, DataModelNode startNode) {
        // startNode is ignored because the argument's node was already resolved when it was
        // parsed.
        args = arguments;
    }

    @Override
    public boolean hasValue() {
        return hasLocation();
    }

    @Override
    public String getValue() {
        return locationText();
    }

    @Override
    public boolean isLocation() {
        return isLocationExpression();
    }

    @Override
    public LocationValue asLocation() {
        return this;
    }

    @Override
    public void validate() {
        if (args != null && args.itemCount() == 1) {
            Expression node = args.getItem(0);
            if (node instanceof NodeExpression) {
                NodeExpression expression = (NodeExpression)node;
                DataModelNode value = expression.node;
                if (value instanceof Answer) {
                    args.validate();
                    return;
                }
            }
        }
        // Reached for every other shape, including a missing list, more than one argument, a
        // non-node term or a node that is not an Answer.
        throw new IllegalStateException("dm_geostamp(...) requires a single form question as its argument");
    }

    @Override
    public void substituteNode(DataModelNode removalNode, DataModelNode substitutionNode) {
        // Delegating to the argument list lets the node that getLocationValue reads follow the
        // replacement.
        args.substituteNode(removalNode, substitutionNode);
    }

    /**
     * @return whether a location is available
     */
    private boolean hasLocation() {
        return getLocationValue() != null;
    }

    private String locationText() {
        return LocationAnswer.locationToString(getLocationValue());
    }

    private boolean isLocationExpression() {
        return true;
    }
}
