/*
 * Presents a form answer as a data model node for filter expressions, and every navigation call
 * (children, name, parent, path, root) is passed straight to the wrapped answer. Its value,
 * though, is not the answer's own: it is a separate option string set through setOptionValue.
 * Until a non-empty option is set, hasValue reports false and getValue returns that unset string.
 */
package com.britetix.android.forms.data.expressions;

import android.text.TextUtils;

import com.britetix.android.forms.data.answers.Answer;

import java.util.Vector;

public class FilterExpressionNode implements DataModelNode, Value {
    public Answer answer;
    public String optionValue;

    /**
     * The answer must not be null, because every navigation method dereferences it without a
     * check.
     */
    public FilterExpressionNode(Answer answer) {
        this.answer = answer;
    }

    @Override
    public int childCount() {
        return answer.childCount();
    }

    @Override
    public DataModelNode getChild(int index) {
        return answer.getChild(index);
    }

    @Override
    public DataModelNode getChild(String nodeName) {
        return answer.getChild(nodeName);
    }

    @Override
    public Vector<DataModelNode> getChildren(String nodeName) {
        return answer.getChildren(nodeName);
    }

    @Override
    public String getNodeName() {
        return answer.getNodeName();
    }

    @Override
    public DataModelNode getParent() {
        return answer.getParent();
    }

    @Override
    public String getPath() {
        return answer.getPath();
    }

    @Override
    public DataModelNode getRoot() {
        return answer.getRoot();
    }

    @Override
    public String getValue() {
        return optionValue;
    }

    @Override
    public boolean hasValue() {
        // TextUtils.isEmpty treats null and the empty string alike, so either one counts as having
        // no value.
        return !TextUtils.isEmpty(optionValue);
    }

    public void setOptionValue(String optionValue) {
        this.optionValue = optionValue;
    }
}
