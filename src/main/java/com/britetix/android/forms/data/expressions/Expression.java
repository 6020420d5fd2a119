package com.britetix.android.forms.data.expressions;

/**
 * Provides an abstract base implementation of expressions that contain values.
 *
 * <p>For most subclasses of this class, calling one of the {@code isXxx()} methods immediately
 * after calling the corresponding {@code asXxx()} method should result in a true value as long as
 * the expression returns a non-null value. For example,
 *
 * <pre>
 *   assert expression.isBoolean() == (expression.asBoolean() != null);
 * </pre>
 *
 * That is not always the case in situations when the type of the expression value is unknown until
 * query time.
 */
public abstract class Expression implements Value {

  /** The parent, if any, of this expression. */
  public Expression parent;

  /** Throws {@link IllegalStateException}. */
  public BooleanValue asBoolean() {

    // Base asXxx methods throw rather than return null; a subclass supporting a type overrides
    // both asXxx and isXxx, so callers should test isXxx first.
    throw new IllegalStateException("expression is not boolean");
  }

  /** Throws {@link IllegalStateException}. */
  public DateTimeValue asDateTime() {

    throw new IllegalStateException("expression is not date-time");
  }

  /** Throws {@link IllegalStateException}. */
  public ValueList<? extends Expression> asList() {

    throw new IllegalStateException("expression is not a list");
  }

  /**
   * Location values are not supported by this implementation.
   *
   * <p>Throws {@link IllegalStateException}.
   *
   * @return nothing
   */
  public LocationValue asLocation() {

    // Stays unsupported while isLocation returns false; override both together.
    throw new IllegalStateException("expression is not a location");
  }

  /** Throws {@link IllegalStateException}. */
  public NumericValue asNumeric() {

    throw new IllegalStateException("expression is not numeric");
  }

  /**
   * Returns the immediate parent of this expression node.
   *
   * @return the parent or {@code null} if this node has no parent
   */
  public Expression getParent() {

    return parent;
  }

  /**
   * Sets this expression node's parent.
   *
   * @param aParent the parent or {@code null} if this node has no parent
   */
  public void setParent(Expression aParent) {

    // Only this node's reference is recorded; the parent is not told about the child.
    parent = aParent;
  }

  /** Returns false. */
  public boolean isBoolean() {

    // Each false isXxx pairs with the throwing asXxx above.
    return false;
  }

  /** Returns false. */
  public boolean isDateTime() {

    return false;
  }

  /** Returns false. */
  public boolean isList() {

    return false;
  }

  /** Location values are not supported by this implementation; returns false. */
  public boolean isLocation() {

    return false;
  }

  /** Returns false. */
  public boolean isNumeric() {

    return false;
  }

  /**
   * Substitutes the specified replacement data model node for the specified candidate node. The
   * candidate must be one of the data model nodes that this object expects will be resolved to a
   * node in the consuming XForm DOM context. This method is thread unsafe; it is expected that the
   * caller will at the very least ensure that this method is called only from a single thread.
   *
   * @param candidate the candidate data model node to substitute if it is resolved for this
   *     expression
   * @param replacement the replacement data model node to resolve in place of the candidate
   */
  public abstract void substituteNode(DataModelNode candidate, DataModelNode replacement);

  /**
   * Checks the state of this object to determine if it is configured with valid data.
   *
   * @throws IllegalStateException if this object is misconfigured
   */
  public abstract void validate();
}
