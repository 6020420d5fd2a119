package com.britetix.android.forms.data.expressions;

/**
 * Expression nodes of this class represent equality binary relational operations.
 */
public final class EqualTo extends UnorderedComparison {

  /**
   * {@inheritDoc}
   *
   * <p>Returns {@code true} if the internal comparison operation indicates the left and right
   * operands are equal; otherwise returns {@code false}.
   */
  @Override
  public Boolean getBooleanValue() {

    return operandsMatch();
  }

  /** {@inheritDoc} Returns 6. */
  @Override
  public double getPrecendence() {

    // Six, below Divide's nine, so equality binds more loosely than division in an expression like
    // a = b / c.
    return 6;
  }
}
