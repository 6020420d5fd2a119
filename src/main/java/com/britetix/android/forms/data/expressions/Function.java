package com.britetix.android.forms.data.expressions;

/**
 * Common methods for supporting functions.
 */
public interface Function {

    /**
     * Sets the argument list for a function call.
     *
     * @param arguments the arguments as a list (which normally will be an ExpressionList instance, or <code>null</code>
     * when there are no function arguments)
     * @param startNode (optional) start node for relative paths
     */
    public void setArgs(ExpressionList arguments, DataModelNode startNode);

    /**
     * @return <code>true</code> if the argument list has been set, <code>false</code> if it is still expected
     */
    public boolean hasArgs();

    /**
     * Returns <code>true</code> if the terms in the argument list are to be kept as deferred expression nodes
     * instead of being resolved when they're processed in the parser.
     *
     * @return whether argument parsing is deferred
     */
    public boolean deferArgumentParsing();
}
