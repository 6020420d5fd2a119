package com.britetix.android.forms.data.expressions;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Represents a decimal or integral number.
 */
public final class Number {

	/**
	 * Shared instance whose fields are public and mutable, so code must not assign to them through
	 * ZERO.
	 */
	public static final Number ZERO = new Number(0L);
	/**
	 * Selects which of decimal or integer holds the value; the other field is left at its default
	 * and ignored.
	 */
	public boolean isDecimal;
	public double decimal;
	public long integer;
	
	/**
	 * Initializes a new number from the given decimal value.
	 * 
	 * @param value The decimal value.
	 */
	public Number(double value) {
		decimal = value;
		isDecimal = true;
	}
	
	/**
	 * Initializes a new number from the given integral value.
	 * 
	 * @param value The integral value.
	 */
	public Number(long value) {
		integer = value;
		isDecimal = false;
	}
	
	/**
	 * Adds two numbers; if either operand is decimal, the result is decimal.
	 * 
	 * @param left The left operand.
	 * @param right The right operand.
	 * 
	 * @return The result of the addition, or null if either operand was null.
	 */
	public static Number add(Number left, Number right) {
		Number result = null;
		// A null operand on either side yields null rather than a number.
		if(left != null && right != null) {
			if(left.isDecimal || right.isDecimal) {
				double leftValue = left.isDecimal ? left.decimal : (double) left.integer;
				double rightValue = right.isDecimal ? right.decimal : (double) right.integer;
				result = new Number(leftValue + rightValue);
			} else {
				// Both operands are integral, so this is long addition, which wraps on overflow as
				// Java arithmetic does.
				result = new Number(left.integer + right.integer);
			}		
		}
		return result;
	}

	/**
	 * Attempts to divide two numbers.  Will never perform a truncating division;
	 * in cases where the dividend is not evenly divisible by the divisor, this method
	 * will always return decimal result.  A division by zero is performed as a
	 * decimal division.
	 * 
	 * @param dividend The divided.
	 * @param divisor The divisor.
	 * 
	 * @return The result of the division, or null if either operand is null.
	 */
	public static Number divide(Number dividend, Number divisor) {
		Number result = null;
		if(dividend != null && divisor != null) {
			// A zero integral divisor goes through double division, giving Infinity, or NaN for 0
			// / 0, instead of an ArithmeticException.
			if(dividend.isDecimal || divisor.isDecimal || divisor.integer == 0) {
				double dividendValue = dividend.isDecimal ? dividend.decimal : (double) dividend.integer;
				double divisorValue = divisor.isDecimal ? divisor.decimal : (double) divisor.integer;
				result = new Number(dividendValue / divisorValue);
			} else if(dividend.integer%divisor.integer == 0) {
				result = new Number(dividend.integer/divisor.integer);
			} else {
				// non-integral division
				double dividendValue = dividend.isDecimal ? dividend.decimal : (double) dividend.integer;
				double divisorValue = divisor.isDecimal ? divisor.decimal : (double) divisor.integer;
				// 7 / 2 gives decimal 3.5 rather than a truncated 3.
				result = new Number(dividendValue / divisorValue);
			}
		}
		return result;
	}
	
	/**
	 * Gets the remainder after dividing one number by another; if either operand is decimal,
	 * this will evaluate as a decimal, otherwise it will be integral. The sign of the result 
	 * is the sign of the dividend.
	 * 
	 * @param dividend The dividend.
	 * @param divisor The divisor.
	 * 
	 * @return The remainder of the division, or null if either operand was null.
	 */
	public static Number modulus(Number dividend, Number divisor) {
		Number result = null;
		if(dividend != null && divisor != null) {
			if(dividend.isDecimal || divisor.isDecimal) {
				double dividendValue = dividend.isDecimal ? dividend.decimal : (double) dividend.integer;
				double divisorValue = divisor.isDecimal ? divisor.decimal : (double) divisor.integer;
				// The double remainder keeps the dividend's sign: -7.5 % 2 gives -1.5.
				result = new Number(dividendValue % divisorValue);
			} else {
				// The integral remainder also keeps the dividend's sign (-7 % 2 gives -1); an
				// integral zero divisor throws ArithmeticException.
				result = new Number(dividend.integer % divisor.integer);
			}
		}
		return result;
	}
	
	/**
	 * Multiplies the two given values together.
	 * 
	 * @param left The left operand.
	 * @param right The right operand.
	 * 
	 * @return The result of the multiplication, or null if either operand was null.
	 */
	public static Number multiply(Number left, Number right) {
		Number result = null;
		if(left != null && right != null) {
			if(left.isDecimal || right.isDecimal) {
				double leftValue = left.isDecimal ? left.decimal : (double) left.integer;
				double rightValue = right.isDecimal ? right.decimal : (double) right.integer;
				result = new Number(leftValue * rightValue);
			} else {
				// Long multiplication wraps on overflow rather than switching to decimal.
				result = new Number(left.integer * right.integer);
			}		
		}
		return result;
	}
	
	/**
	 * Raises the base to the given power.
	 * 
	 * @param base The base.
	 * @param power The power.
	 * 
	 * @return The result of the power operation or null if either operand was null.
	 */
	public static Number power(Number base, Number power) {
		Number result = null;
		if(base != null && power != null) {
			// The result is always decimal, even for integral operands: 2 to the power 3 gives
			// 8.0.
			result = new Number(Math.pow(base.doubleValue(), power.doubleValue()));
		}
		return result;
	}
	
	/**
	 * Subtracts one number from another.
	 * 
	 * @param left The left operand.
	 * @param right The right operand.
	 * 
	 * @return The result of the subtraction, or null if either operand was null.
	 */
	public static Number subtract(Number left, Number right) {
		Number result = null;
		if(left != null && right != null) {
			if(left.isDecimal || right.isDecimal) {
				double leftValue = left.isDecimal ? left.decimal : (double) left.integer;
				double rightValue = right.isDecimal ? right.decimal : (double) right.integer;
				result = new Number(leftValue - rightValue);
			} else {
				result = new Number(left.integer - right.integer);
			}		
		}
		return result;
	}

	/**
	 * Attempts to create a new number from a literal.  This method should
	 * handle negative values, but it will NOT handle values with an exponent.
	 * 
	 * @param literal The literal.
	 * 
	 * @return A number representing the literal on success, null on failure or
	 * invalid literal (e.g., containing 'f', 'l', 'd', etc.).
	 */
	public static Number tryParse(String literal) {
		Number result = null;
		// A null or empty literal yields null.
		if(literal != null && literal.length() != 0) {
			int i = 0;
			if(literal.charAt(0) == '-') {
				// offset start
				i = 1;
				if(i == literal.length()) {
					// lit value is just "-", so invalid
					return null;
				}
			}
			boolean isDecimal = false;
			// After the optional '-', only digits and at most one '.' are accepted, so '+',
			// exponents and suffixes return null.
			for( ; i < literal.length(); ++i) {
				char c = literal.charAt(i);
				switch(c) {
					case '.':
						if(isDecimal) {
							// already parsed a decimal point
							return null;
						}
						isDecimal = true;
						break;
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						break;
					default:
						// invalid character
						return null;
				}
			}
			// The scan also admits '.', '-.' and digit runs too large for a long; parsing those
			// throws, and the result is null.
			try {
				if(isDecimal) {
					// "-1.5" parses as decimal and "12" as integral; "1.2.3" was already rejected
					// above.
					result = new Number(Double.parseDouble(literal));
				} else {
					result = new Number(Long.parseLong(literal));
				}
			} catch(Exception ex) {
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Gets the represented number as a double regardless of it's integral or decimal
	 * value.
	 * 
	 * @return This value as a decimal.
	 */
	public double doubleValue() {
		return isDecimal ? decimal : (double) integer;
	}
	
	/**
	 * Gets whether or not the current value is greater than the given one. 
	 * 
	 * @param right The other number.
	 * 
	 * @return True if this value is greater than the given one, false otherwise.
	 */
	public boolean greaterThan(Number right) {
		boolean result;
		// Same kinds compare directly, and mixed kinds compare as doubles, so longs beyond 2^53
		// can lose precision; right must not be null.
		if(this.isDecimal == right.isDecimal) {
			result = this.isDecimal ? this.decimal > right.decimal : this.integer > right.integer;
		} else {
			result = this.isDecimal ? this.decimal > (double) right.integer : (double) this.integer > right.decimal;
		}
		return result;
	}
	
	/**
	 * Gets whether or not this number is greater than or equal to the given one.
	 * 
	 * @param right The number to compare to.
	 * 
	 * @return True if this number is greater than or equal to the given one, 
	 * false otherwise.
	 */
	public boolean greaterThanOrEqualTo(Number right) {
		boolean result;
		if(this.isDecimal == right.isDecimal) {
			result = this.isDecimal ? this.decimal >= right.decimal : this.integer >= right.integer;
		} else {
			result = this.isDecimal ? this.decimal >= (double) right.integer : (double) this.integer >= right.decimal;
		}
		return result;
	}
	
	/**
	 * Gets the value of the number as an integer.  If this number is not integral,
	 * but can be represented exactly as an integer (e.g., 2.0), then it will be 
	 * made integral before being returned.  If this number is not integral, and
	 * cannot be represented exactly as an integer (e.g., 3.1), then an exception
	 * will be thrown.
	 * 
	 * @return The number as an integer.
	 */
	public int intValue() {
		
		// Converts this instance in place, so a decimal holding a whole value such as 2.0 stays
		// integral for all later operations.
		if(isDecimal) {
			long value = Math.round(decimal);
			if(decimal == value) {
				integer = value;
				isDecimal = false;
			}
		}
		
		// Rejects fractional values like 3.1 and whole values outside the int range.
		if(isDecimal || integer < Integer.MIN_VALUE || integer > Integer.MAX_VALUE) {
			throw new IllegalStateException("number is not integral");
		}
		
		return (int) integer;
	}
	
	/**
	 * Gets whether or not this number is integral.
	 * 
	 * @return True if this number is integral, false if it is decimal.
	 */
	public boolean isIntegral() {
		return !isDecimal;
	}
	
	/**
	 * Gets whether or not the current value is less than the given one. 
	 * 
	 * @param right The other number.
	 * 
	 * @return True if this value is less than the given one, false otherwise.
	 */
	public boolean lessThan(Number right) {
		boolean result;
		if(this.isDecimal == right.isDecimal) {
			result = this.isDecimal ? this.decimal < right.decimal : this.integer < right.integer;
		} else {
			result = this.isDecimal ? this.decimal < (double) right.integer : (double) this.integer < right.decimal;
		}
		return result;
	}
	
	/**
	 * Gets whether or not this number is less than or equal to the given one.
	 * 
	 * @param right The number to compare to.
	 * 
	 * @return True if this number is less than or equal to the given one, 
	 * false otherwise.
	 */
	public boolean lessThanOrEqualTo(Number right) {
		boolean result;
		if(this.isDecimal == right.isDecimal) {
			result = this.isDecimal ? this.decimal <= right.decimal : this.integer <= right.integer;
		} else {
			result = this.isDecimal ? this.decimal <= (double) right.integer : (double) this.integer <= right.decimal;
		}
		return result;
	}
	
	/**
	 * Rounds half up to the nearest value at the given scale. 
	 * 
	 * @param scale The scale; if this value is 0, then the number will be rounded to the
	 * nearest integer, and a negative scale rounds to the left of the decimal point.
	 * 
	 * @return A new rounded number at the given scale, or this number if it
	 * is already integral and the scale is not negative.
	 */
	public Number round(int scale) {
		
		// Integral values with a non-negative scale return this same instance, not a copy.
		if(isIntegral() && scale >= 0) {
			return this; // already rounded
		}
		
		// new BigDecimal(double) takes the exact binary value, so 2.675 at scale 2 rounds to 2.67;
		// NaN and infinities throw NumberFormatException.
		BigDecimal value = new BigDecimal(doubleValue());
		
		// The result is always decimal: 2.5 at scale 0 gives 3.0, -2.5 gives -3.0, and 1234 at
		// scale -2 gives 1200.0.
		return new Number(value.setScale(scale, RoundingMode.HALF_UP).doubleValue());
	}
	
	@Override
	public String toString() {
		// Decimals print through Double.toString, so a whole decimal shows as "2.0", not "2".
		return isDecimal ? Double.toString(decimal) : Long.toString(integer);
	}
	
}
