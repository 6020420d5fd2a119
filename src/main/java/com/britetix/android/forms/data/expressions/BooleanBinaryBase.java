/*
 * Shared base for boolean operators with two operand expressions. It stores the operands and
 * points each operand's parent link at this node.
 */
package com.britetix.android.forms.data.expressions;

public abstract class BooleanBinaryBase extends BooleanExpression implements BinaryOperator {
    public Expression left;
    public Expression right;

    @Override
    public void setLeft(Expression left) {
        this.left = left;
        // A null operand is stored but not given a parent, so a side can be cleared.
        if (this.left != null) {
            this.left.setParent(this);
        }
    }

    @Override
    public void setRight(Expression right) {
        this.right = right;
        if (this.right != null) {
            this.right.setParent(this);
        }
    }

    @Override
    public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
        // Both operands must be set here, because a null side throws NullPointerException.
        left.substituteNode(oldNode, newNode);
        right.substituteNode(oldNode, newNode);
    }
}
