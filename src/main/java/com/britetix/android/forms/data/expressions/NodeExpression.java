/*
 * Wraps a data model node so it can appear in an expression, casting the node to whichever value
 * type is requested and answering type queries by checking which value interfaces it implements.
 * It also acts as a list: item 0 is always this node, and item n is the same-named child of the
 * parent at zero-based position n. substituteNode swaps in a new node only when the current one
 * matches by identity.
 */
package com.britetix.android.forms.data.expressions;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

/**
 * In an expression, identifies a reference to a question value on the current data node or
 * a sibling (for a repeated question).
 */
public final class NodeExpression extends Expression implements ValueList<NodeExpression> {

    public DataModelNode node;

    public NodeExpression(DataModelNode node) {
        this.node = node;
    }

    /**
     * These casts throw ClassCastException when the node lacks the interface, so callers should
     * check the matching is method first.
     */
    @Override
    public BooleanValue asBoolean() {
        return (BooleanValue)node;
    }

    @Override
    public DateTimeValue asDateTime() {
        return (DateTimeValue)node;
    }

    @Override
    public LocationValue asLocation() {
        return (LocationValue)node;
    }

    @Override
    public NumericValue asNumeric() {
        return (NumericValue)node;
    }

    @NonNull
    @Override
    public List<NodeExpression> getSnapshotOfAllItems() {
        // Holds only this node, not its siblings, even though getItem can reach them.
        return Collections.singletonList(getItem(0));
    }

    @Override
    public String getValue() {
        return node instanceof Value ? ((Value) node).getValue() : null;
    }

    @Override
    public boolean hasValue() {
        return node instanceof Value && ((Value) node).hasValue();
    }

    @Override
    public boolean isBoolean() {
        return node instanceof BooleanValue;
    }

    @Override
    public boolean isDateTime() {
        return node instanceof DateTimeValue;
    }

    @Override
    public boolean isLocation() { return node instanceof LocationValue; }

    /**
     * Always a list, so ListIndexer casts it and indexes siblings.
     */
    @Override
    public boolean isList() { return true; }

    @Override
    public boolean isNumeric() {
        return node instanceof NumericValue;
    }


    @Override
    public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
        // Null arguments are rejected even when this node is not the one being replaced.
        if (oldNode == null || newNode == null) {
            throw new IllegalStateException("null data model substitution node");
        }
        if (node == oldNode) {
            node = newNode;
        }
    }


    @Override
    public void validate() {
        if (node == null) {
            throw new IllegalStateException("null data model node");
        }
    }

    /**
     * Returns this node if index==0.  Else attempts to evaluate the expression as a reference to
     * a sibling node and returns a ValueList expression wrapping the sibling.
     */
    @NonNull
    @Override
    public NodeExpression getItem(int index) {
        if (index == 0) {
            return this;
        } else {
            String nodeName = node.getNodeName();
            DataModelNode parent = node.getParent();

            if (nodeName != null && parent != null) {
                // Starts at -1 so the first same-named child counts as 0; e.g. with children A, B,
                // A, index 1 returns the second A.
                int matches = -1;
                for (int i = 0; i < parent.childCount(); i++) {
                    DataModelNode child = parent.getChild(i);
                    if (nodeName.equals(child.getNodeName())) {
                        if (++matches == index) {
                            return new NodeExpression(child);
                        }
                    }
                }
            }

            // Reached for a negative index, a missing name or parent, or too few siblings.
            throw new IndexOutOfBoundsException("No node at index " + index);
        }
    }

    @Override
    public ValueList<NodeExpression> asList() { return this; }
}
