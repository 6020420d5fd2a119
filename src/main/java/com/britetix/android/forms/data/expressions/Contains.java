/*
 * Boolean function that tests whether the text of its first argument contains the text of its
 * second. Both arguments are read as strings through getValue, so their types do not matter and
 * only the argument count is validated.
 */
package com.britetix.android.forms.data.expressions;

public final class Contains extends BooleanExpression implements Function {

    public ExpressionList args;

    @Override
    public Boolean getBooleanValue() {
        String haystack = args.getItem(0).getValue();
        String needle = args.getItem(1).getValue();

        // A missing or empty needle matches anything, even a missing haystack.
        if (needle == null || needle.length() == 0) { return true; }
        // This is checked after the needle, so a missing haystack with a nonempty needle gives
        // false.
        if (haystack == null || haystack.length() == 0) { return false; }
        // Case-sensitive substring search: "abc" contains "bc" but not "BC".
        return (haystack.indexOf(needle) != -1);
    }

    @Override
    public boolean hasArgs() {
        return (args != null);
    }

    @Override
    public boolean deferArgumentParsing() { return false; }

    @Override
    public void setArgs(ExpressionList args, DataModelNode sourceNode) {
        this.args = args;
    }

    @Override
    public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
        args.substituteNode(oldNode, newNode);
    }

    @Override
    public void validate() {
        // Only the count is checked, since any argument type can be compared as text.
        if (args == null || args.itemCount() != 2) {
            throw new IllegalStateException("requires exactly two arguments");
        }
        args.validate();
    }
}
