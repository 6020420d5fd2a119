package com.britetix.android.forms.data.expressions;

/**
 * Represents a function that operates over numeric values.
 */
public abstract class NumericFunction extends NumericExpression 
	implements Function {
	
	public ExpressionList args;
	
	/**
	 * {@inheritDoc}
	 *  
	 * By default, this property will always return false; subclasses must
	 * override this behavior if their argument parsing needs to be deferred.
	 */
	@Override
	public boolean deferArgumentParsing() {
		return false;
	}

	/**
	 * Gets the number of arguments.
	 * 
	 * @return The count of arguments.
	 */
	public int argCount() {
		// args must be set through setArgs() first.
		return args.itemCount();
	}
	
	/**
	 * Gets the numeric value of the argument at the given index.
	 * 
	 * @param index The zero-based index of the argument.
	 * @return The numeric value.
	 */
	public Number argValue(int index) {
		// index must be below argCount(), and the argument must be numeric, as validate() checks.
		return args.getItem(index).asNumeric().getNumericValue();
	}
	
	@Override
	public boolean hasArgs() {
		return args != null;
	}
	
	@Override
	public void setArgs(ExpressionList list, DataModelNode context) {
		// The context node is not used here.
		args = list;
	}
	
	@Override
	public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
		args.substituteNode(oldNode, newNode);
	}
	
	/**
	 * Performs basic validation of the arguments for this numeric function.
	 * This method asserts that there is at least one argument and that all
	 * arguments are numeric.
	 * It is up to the subclass to perform more specific validation, such as
	 * checking for an exepected number of arguments. 
	 */
	@Override
	public void validate() {
		if(args == null || args.itemCount() == 0) {
			throw new IllegalStateException("function requires at least one argument");
		}
		// Arguments validate themselves before their numeric types are checked.
		args.validate();
		for(int i = 0; i < args.itemCount(); ++i) {
			if(!args.getItem(i).isNumeric()) {
				throw new IllegalStateException("arguments must be numeric");
			}
		}
	}
	
}
