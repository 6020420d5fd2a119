/*
 * Extracts part of a string from a 1-based start offset and an optional character count, clamping
 * out-of-range values instead of throwing. getValue() does all the work, and hasValue() reuses it
 * to report whether the result is non-empty.
 */
package com.britetix.android.forms.data.expressions;

public final class Substring extends Expression 
	implements Function {
	
	public ExpressionList args;
	
	@Override
	public String getValue() {
		
		String str = args.getItem(0).getValue();
		if(str == null || str.length() == 0) {
			return "";
		}
		
		NumericValue offset = args.getItem(1).asNumeric();
		Number offsetNumber = offset.getNumericValue();
		// An offset with no value gives the empty string, not null.
		if(offsetNumber == null) {
			return "";
		}
		
		// intValue() throws if the offset is a fraction such as 1.5.
		int first = offsetNumber.intValue() - 1; // offset argument is 1-based
		int start = first;
		if(start >= str.length()) {
			return "";
		} else if(start < 0) {
			start = 0;
		}
		
		if(args.itemCount() == 2) {
			return str.substring(start);
		} else {
			NumericValue count = args.getItem(2).asNumeric();
			Number countNumber = count.getNumericValue();
			if(countNumber == null) {
				// A count with no value takes the rest of the string.
				return str.substring(start);
			}
			
			int ct = countNumber.intValue();
			// the end is counted from the unclamped offset
			int end = first + ct;
			// Example: "hello" with offset -1 and count 3 gives first -2 and end 1, so only "h" is
			// returned.
			if(ct <= 0 || end <= 0) {
				return "";
			} 
			
			// Clamps the end so that a count running past the string takes just the remainder.
			if(end > str.length()) {
				end = str.length();
			}
			return str.substring(start, end);
		}
	}
	
	@Override
	public boolean hasValue() {
		String value = getValue();
		return value != null && value.length() > 0;
	}

	@Override
	public boolean deferArgumentParsing() {
		return false;
	}

	@Override
	public boolean hasArgs() {
		return args != null;
	}

	@Override
	public void setArgs(ExpressionList list, DataModelNode context) {
		args = list;
	}

	@Override
	public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
		args.substituteNode(oldNode, newNode);
	}
	
	@Override
	public void validate() {
		if(args == null || (args.itemCount() != 2 && args.itemCount() != 3)) {
			throw new IllegalStateException("substring() only accepts two or three arguments");
		}
		args.validate();
		if(!args.getItem(1).isNumeric()) {
			throw new IllegalStateException("substring() second argument must be numeric");
		}
		if(args.itemCount() == 3 && !args.getItem(2).isNumeric()) {
			throw new IllegalStateException("substring() third argument must be numeric");
		}
	}
}
