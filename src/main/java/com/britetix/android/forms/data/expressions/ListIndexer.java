/*
 * Binary operator that selects one item from its left operand by the numeric value of its right
 * operand, then forwards each value request to that item. A left operand that is not a list is
 * returned as is for any index. setLeft and setRight also register this operator as each operand's
 * parent.
 */
package com.britetix.android.forms.data.expressions;

/**
 * Selects one value from a list, based on an integer index.
 */
public final class ListIndexer extends Expression implements BinaryOperator {

    public Expression list, index;

    @Override
    public BooleanValue asBoolean() {
        return indexedItem().asBoolean();
    }

    @Override
    public DateTimeValue asDateTime() {
        return indexedItem().asDateTime();
    }

    @Override
    public NumericValue asNumeric() {
        return indexedItem().asNumeric();
    }

    @Override
    public String getValue() { return indexedItem().getValue(); }

    @Override
    public double getPrecendence() {
        return 19;
    }

    @Override
    public boolean hasValue() {
        // Checked first because indexedItem unboxes the index with intValue and would fail on a
        // missing one.
        if (index.asNumeric().getNumericValue() == null) {
            return false;
        }
        Value result = indexedItem();
        return result != null && result.hasValue();
    }

    public final Expression indexedItem() {
        // The index is read afresh on each call, so changes to its inputs change the selection.
        int i = index.asNumeric().getNumericValue().intValue();
        // For a NodeExpression, index 0 is the node itself and higher indexes reach same-named
        // siblings.
        return list.isList() ? ((ValueList)list).getItem(i) : list;
    }

    @Override
    public boolean isBoolean() {
        // Type queries look at the list, not at any one item.
        return list.isBoolean();
    }

    @Override
    public boolean isDateTime() {
        return list.isDateTime();
    }

    @Override
    public boolean isNumeric() {
        return list.isNumeric();
    }

    @Override
    public void setLeft(Expression left) {
        list = left;
        if (left != null) {
            left.setParent(this);
        }
    }

    @Override
    public void setRight(Expression right) {
        index = right;
        if (right != null) {
            right.setParent(this);
        }
    }

    @Override
    public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
        list.substituteNode(oldNode, newNode);
        index.substituteNode(oldNode, newNode);
    }

    @Override
    public void validate() {
        if (list == null) {
            throw new IllegalStateException("list cannot be null");
        }

        if (index == null || !index.isNumeric()) {
            throw new IllegalStateException("list index must be non-null numeric");
        }

        list.validate();
        index.validate();
    }

}
