/*
 * Contract for operators that take separate left and right operand expressions.
 */
package com.britetix.android.forms.data.expressions;

public interface BinaryOperator extends Operator {
    void setLeft(Expression left);
    void setRight(Expression right);
}
