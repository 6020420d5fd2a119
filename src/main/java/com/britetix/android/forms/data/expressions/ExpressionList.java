package com.britetix.android.forms.data.expressions;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Instances of this class represent expressions that themselves contain a list of expressions.
 *
 * <p>The {@code isXxx()} methods of objects get their results from the first item in this list.
 */
public final class ExpressionList extends Expression implements ValueList<Expression> {

  /** The list of individual expression items. */
  public final Vector<Expression> items = new Vector<>();

  /**
   * Adds the specified item to the end of the list.
   *
   * @param item the expression to add to the list
   */
  public void addItem(Expression item) {

    // Null items are accepted here but make validate throw, and Vector synchronizes each add.
    items.addElement(item);
  }

  /**
   * Returns the boolean value of the first item in this list.
   *
   * @return the boolean value of the first item
   */
  @Override
  public BooleanValue asBoolean() {

    // On an empty list firstItem throws IllegalStateException; the same holds for every method
    // that delegates to it.
    return firstItem().asBoolean();
  }

  /**
   * Returns the date/time value of the first item in this list.
   *
   * @return the date/time value of the first item
   */
  @Override
  public DateTimeValue asDateTime() {

    return firstItem().asDateTime();
  }

  /**
   * Returns this expression as a list of expressions.
   *
   * @return this list
   */
  @Override
  public ValueList<Expression> asList() {

    return this;
  }

  /**
   * Returns the numeric value of the first item in this list.
   *
   * @return the numeric value of the first item
   */
  @Override
  public NumericValue asNumeric() {

    return firstItem().asNumeric();
  }

  /** Returns the first item in this list. */
  public final Expression firstItem() {

    if (items.size() == 0) {

      throw new IllegalStateException("empty expression list");
    }

    return getItem(0);
  }

  /**
   * Returns the specified item in this list.
   *
   * @param index the zero-based index of the item to return
   * @return the requested item
   */
  @NonNull
  @Override
  public Expression getItem(int index) {
    // An index outside 0 to itemCount() - 1 throws ArrayIndexOutOfBoundsException.
    return items.elementAt(index);
  }

  /**
   * Returns a snapshot of all the items in this list.
   *
   * @return the list of items
   */
  @NonNull
  @Override
  public List<Expression> getSnapshotOfAllItems() {

    // A copy of the current items: later addItem calls do not change it, though the expressions
    // themselves are shared.
    return new ArrayList<>(items);
  }

  @Override
  public String getValue() {

    return firstItem().getValue();
  }

  @Override
  public boolean hasValue() {

    boolean hasValue = false;

    // The size check keeps firstItem from throwing, so an empty list reports no value instead.
    if (items.size() == 0) {

      hasValue = false;

    } else {

      Value value = firstItem();

      // The first item may be null, since addItem accepts null.
      if (value != null && value.hasValue()) {

        hasValue = true;
      }
    }
    return hasValue;
  }

  /** Returns {@code true} if the first item in this list returns a boolean value. */
  @Override
  public boolean isBoolean() {

    return firstItem().isBoolean();
  }

  /** Returns {@code true} if the first item in this list returns a date-time value. */
  @Override
  public boolean isDateTime() {

    return firstItem().isDateTime();
  }

  /** Returns {@code true}. */
  @Override
  public boolean isList() {

    // True even for an empty list.
    return true;
  }

  /** Returns {@code true} if the first item in this list returns a numeric value. */
  @Override
  public boolean isNumeric() {

    return firstItem().isNumeric();
  }

  /** Returns the number of items in the value list. */
  public int itemCount() {

    return items.size();
  }

  /**
   * This implementation substitutes the specified replacement data model node for the specified
   * candidate node for each item in the list.
   *
   * <p>The candidate must be one of the data model nodes that this object expects will be resolved
   * to a node in the consuming XForm DOM context by one of the items in the list.
   *
   * @param candidate the candidate data model node to substitute if it is resolved for this
   *     expression
   * @param replacement the replacement data model node to resolve in place of the candidate
   */
  @Override
  public void substituteNode(DataModelNode candidate, DataModelNode replacement) {

    // Every item receives the same candidate and replacement.
    for (Expression item : items) {
      item.substituteNode(candidate, replacement);
    }
  }

  /**
   * {@inheritDoc}
   *
   * <p>Requires that at least one item has been added to this list and validates each item.
   */
  @Override
  public void validate() {

    // An empty list fails, then items are checked in order and the first null or invalid item
    // stops validation with its exception.
    if (items.size() == 0) {

      throw new IllegalStateException("empty expression list");

    } else {

      for (int index = 0; index < items.size(); index++) {

        Expression item = getItem(index);

        if (item == null) {

          throw new IllegalStateException("null expression in list");

        } else {

          item.validate();
        }
      }
    }
  }
}
