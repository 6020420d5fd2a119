package com.britetix.android.forms.data.expressions;

import java.util.Date;

/**
 * Compares the left and right operand for value-equality. A <code>null</code> value matches only
 * another <code>null</code> value, or for string comparisons also an empty string.
 *
 */
public abstract class UnorderedComparison extends BooleanBinaryBase {

    /**
     * Numeric comparison wins when both sides are numeric, then date-time when both are date-time.
     * Any mixed pair is compared as strings.
     */
    public boolean operandsMatch() {
        if (left.isNumeric() && right.isNumeric()) {
            // Compare using Number values
            final Number leftNum = left.asNumeric().getNumericValue();
            final Number rightNum = right.asNumeric().getNumericValue();

            // A null number is only considered equal to another null number.
            if (leftNum == null) {
                if (rightNum == null) {
                    return true;
                }

                return false;
            }

            // Plain double equality is used, so NaN never matches NaN, and 0.0 matches -0.0.
            return rightNum != null && leftNum.doubleValue() == rightNum.doubleValue();
        } else if (left.isDateTime() && right.isDateTime()) {
            // Compare using Date values
            final DateTimeValue leftDateTime = left.asDateTime();
            final DateTimeValue rightDateTime = right.asDateTime();

            Date leftValue = leftDateTime.getDateTimeValue();
            Date rightValue = rightDateTime.getDateTimeValue();

            // A null Date is treated as a null value for the comparison.
            if (leftValue == null) {
                if (rightValue == null) {
                    return true;
                }

                return false;
            } else if (rightValue == null) {
                return false;
            }

            // Neither operand has a date part: just compare times
            if (!leftDateTime.hasDatePart() && !rightDateTime.hasDatePart()) {
                leftValue = DateTimeExpression.removeDatePart(leftValue);
                rightValue = DateTimeExpression.removeDatePart(rightValue);
            }

            // Neither operand has a time part: just compare dates
            if (!leftDateTime.hasTimePart() && !rightDateTime.hasTimePart()) {
                leftValue = DateTimeExpression.removeTimePart(leftValue);
                rightValue = DateTimeExpression.removeTimePart(rightValue);
            }

            // A null right date is treated as a non-matching value.
            if (rightValue == null) {
                return false;
            }

            // After any stripping above, this compares the exact millisecond instants.
            return leftValue.compareTo(rightValue) == 0;
        } else {
            // Compare using string values
            final String leftStr = left.getValue();
            final String rightStr = right.getValue();

            // Null and the empty string match each other in either order, but only in the string
            // comparison.
            if (leftStr == null) {
                if (rightStr == null || rightStr.length() == 0) {
                    return true;
                }

                return false;
            } else if (rightStr == null) {
                if (leftStr.length() == 0) {
                    return true;
                }

                return false;
            }

            // The match is exact and case-sensitive, so "a" and "A" differ.
            return leftStr.equals(rightStr);
        }
    }


    @Override
    public void validate() {
        // Operand types are not checked, because any mismatched pair falls back to string
        // comparison.
        if (left == null) {
            throw new IllegalStateException("left operand may not be null");
        } else if (right == null) {
            throw new IllegalStateException("right operand may not be null");
        }

        left.validate();
        right.validate();
    }

}
