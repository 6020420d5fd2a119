package com.britetix.android.forms.data.expressions;

import java.util.Date;

/**
 * Base type for date-time comparisons.  When a date-time comparison is evaluated,
 * each operand declares what parts of it are defined.  When performing non-equality
 * comparisons (e.g., less than), only the defined parts of the operands are
 * included in the evaluation.
 */
public abstract class OrderedDateTimeComparison extends BooleanBinaryBase {

	@Override
	public Boolean getBooleanValue() {
		DateTimeValue leftDt = left.asDateTime();
		DateTimeValue rightDt = right.asDateTime();
		
		Date leftValue = leftDt.getDateTimeValue();
		Date rightValue = rightDt.getDateTimeValue();
		
		// If either value is missing, the comparison is null rather than true or false.
		if(leftValue != null && rightValue != null) {
			
			// java dates always have date and time information, 
			// default values will be installed for missing parts 
			
			if(!leftDt.hasDatePart() && !rightDt.hasDatePart()) {
				// Date parts are dropped only when neither operand has one; if just one side has a
				// date, both compare with full dates, including defaults.
				leftValue = DateTimeExpression.removeDatePart(leftValue);
				rightValue = DateTimeExpression.removeDatePart(rightValue);
			}
			
			if(!leftDt.hasTimePart() && !rightDt.hasTimePart()) {
				leftValue = DateTimeExpression.removeTimePart(leftValue);
				rightValue = DateTimeExpression.removeTimePart(rightValue);
			}
			
			// Subclasses map the sign of compareTo: negative when left is earlier, zero when both
			// are equal.
			return getBooleanValue(leftValue.compareTo(rightValue));
		} else {
			return null;
		}
		
	}
	
	@Override
	public void validate() {
		if(left == null || !left.isDateTime()) {
			throw new IllegalStateException("left operand must be non-null date-time");
		}
		if(right == null || !right.isDateTime()) {
			throw new IllegalStateException("right operand must be non-null date-time");
		}
		left.validate();
		right.validate();
	}
	
	/**
	 * Gets the result of the comparison from the value result. 
	 * 
	 * @param result The return result of the Date.compareTo() method.
	 * 
	 * @return The result of the boolean comparison.
	 */
	public abstract boolean getBooleanValue(int result);
	
}
