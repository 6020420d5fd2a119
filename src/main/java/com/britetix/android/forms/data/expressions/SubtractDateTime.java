/*
 * Computes the difference between two date-time operands as a number of seconds, left minus right.
 * The setters store each operand and make this node its parent. validate checks that both operands
 * are present and date-time before validating each one. getNumericValue reads both Dates, strips
 * the date or the time part when both operands lack it, and then subtracts.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Date;

/**
 * Evaluates a subtraction of two date-time values in seconds.
 *
 */
public final class SubtractDateTime extends NumericExpression implements BinaryOperator {

    public Expression left;
    public Expression right;


    @Override
    public double getPrecendence() {
        return 8.0;
    }


    /**
     * Stores the operand and, unless it is null, makes this node its parent so the operand links
     * back up the tree.
     */
    @Override
    public void setLeft(final Expression newLeft) {
        left = newLeft;
        if (newLeft != null) {
            newLeft.setParent(this);
        }
    }


    @Override
    public void setRight(final Expression newRight) {
        right = newRight;
        if (newRight != null) {
            newRight.setParent(this);
        }
    }


    @Override
    public void substituteNode(final DataModelNode oldNode, final DataModelNode newNode) {
        left.substituteNode(oldNode, newNode);
        right.substituteNode(oldNode, newNode);
    }


    /**
     * The millisecond difference is divided by 1000: a left value 90,500 ms after the right gives
     * 90.5, and a left value earlier than the right gives a negative result.
     */
    @Override
    public Number getNumericValue() {
        final DateTimeValue leftDateTime = left.asDateTime();
        final DateTimeValue rightDateTime = right.asDateTime();

        Date leftValue = leftDateTime.getDateTimeValue();
        Date rightValue = rightDateTime.getDateTimeValue();

        // If either date was invalid, there is no result.
        if (leftValue == null || rightValue == null) {
            return null;
        }

        // Neither operand has a date part: just compare times
        if (!leftDateTime.hasDatePart() && !rightDateTime.hasDatePart()) {
            leftValue = DateTimeExpression.removeDatePart(leftValue);
            rightValue = DateTimeExpression.removeDatePart(rightValue);
        }

        // Neither operand has a time part: just compare dates
        if (!leftDateTime.hasTimePart() && !rightDateTime.hasTimePart()) {
            // Both checks run in turn, so operands lacking both parts are stripped twice. When
            // only one operand lacks a part, nothing is stripped and the full Dates are
            // subtracted.
            leftValue = DateTimeExpression.removeTimePart(leftValue);
            rightValue = DateTimeExpression.removeTimePart(rightValue);
        }

        return new Number(((double) (leftValue.getTime() - rightValue.getTime())) / 1000.0d);
    }


    @Override
    public void validate() {
        // Each operand is checked here before its own validate runs, so a null or non-date-time
        // operand fails with IllegalStateException first.
        if (left == null || !left.isDateTime()) {
            throw new IllegalStateException("left operand must be non-null date-time");
        }
        if (right == null || !right.isDateTime()) {
            throw new IllegalStateException("right operand must be non-null date-time");
        }

        left.validate();
        right.validate();
    }

}
