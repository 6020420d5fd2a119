package com.britetix.android.forms.data.expressions;

/**
 * Expression nodes of this class represent binary division operations, that is, the quotient of two
 * operands.
 */
public final class Divide extends NumericBinaryExpression {

  /** {@inheritDoc} */
  @Override
  public Number getNumericValue() {

    return Number.divide(leftValue(), rightValue());
  }

  /** Returns 9. */
  @Override
  public double getPrecendence() {

    // Nine ranks above EqualTo's six, so a / b = c divides before comparing.
    return 9;
  }
}
