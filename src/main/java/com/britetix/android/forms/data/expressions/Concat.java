package com.britetix.android.forms.data.expressions;

public final class Concat extends Expression implements Function {

    public ExpressionList args;

    @Override
    public String getValue() {
        // With no arguments the result is an empty string, never null.
        if (args == null) { return ""; }
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < args.itemCount(); ++i) {
            String val = args.getItem(i).getValue();
            // Null items are skipped, so concat(a, null, b) gives ab.
            if (val != null) {
                ret.append(val);
            }
        }
        return ret.toString();
    }

    @Override
    public boolean hasArgs() { return (args != null); }

    @Override
    public boolean hasValue() {
        String val = getValue();
        // An empty result counts as no value, so concatenating only null or empty items reports
        // hasValue() false.
        return (val != null && val.length() > 0);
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
        if (args != null) { args.validate(); }
    }
}
