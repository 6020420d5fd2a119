package com.britetix.android.forms.data.expressions;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Expression nodes of this class represent expressions whose data model nodes are resolved from a
 * path only when the node's value is requested.
 */
public final class DeferredExpressionNode extends Expression implements ValueList {

  /**
   * Compared by identity with each resolved node; a match is swapped for substitutionReplacement.
   * Both fields stay null until substituteNode sets them.
   */
  public DataModelNode substitutionCandidate;

  public DataModelNode substitutionReplacement;

  /**
   * validate requires a path that is not blank after trimming, and a non-null startNode.
   */
  public String path;

  public DataModelNode startNode;

  /**
   * Constructs a new {@code DeferredExpressionNode} object.
   *
   * @param aPath the path expression to be resolved to a data model node when the node's value is
   *     requested
   * @param aStartNode the data model node to use as a starting point for resolving the path
   */
  public DeferredExpressionNode(String aPath, DataModelNode aStartNode) {

    path = aPath;
    startNode = aStartNode;
  }

  /**
   * Returns the value of the node resolved from this expression, if any and if it is of the correct
   * type.
   *
   * @return the boolean value or {@code null} if the node's value is unavailable or is some other
   *     type
   */
  @Override
  public BooleanValue asBoolean() {

    // The path is resolved afresh on every call, so the result follows the data model as it is
    // now; nothing is cached.
    DataModelNode node = resolveFirstNode();

    if (node == null || !(node instanceof BooleanValue)) {

      return null;
    }

    return (BooleanValue) node;
  }

  /**
   * Returns the value of the node resolved from this expression, if any and if it is of the correct
   * type.
   *
   * @return the date/time value or {@code null} if the node's value is unavailable or is some other
   *     type
   */
  @Override
  public DateTimeValue asDateTime() {

    DateTimeValue dateTime = null;
    DataModelNode node = resolveFirstNode();

    if (node != null && node instanceof DateTimeValue) {

      dateTime = (DateTimeValue) node;
    }

    return dateTime;
  }

  /**
   * Returns this expression as a list of nodes.
   *
   * @return the list of nodes
   */
  @Override
  public ValueList<NodeExpression> asList() {

    return this;
  }

  /**
   * Returns the value of the node resolved from this expression, if any and if it is of the correct
   * type.
   *
   * @return the numeric value or {@code null} if the node's value is unavailable or is some other
   *     type
   */
  @Override
  public NumericValue asNumeric() {

    NumericValue number = null;
    DataModelNode node = resolveFirstNode();

    if (node != null && node instanceof NumericValue) {

      number = (NumericValue) node;
    }

    return number;
  }

  /** This implementation always returns {@code true}. */
  @Override
  public boolean isBoolean() {

    // The value type is known only once the path is resolved, so every isXxx but isDateTime
    // answers true and callers must null-check the matching asXxx result.
    return true;
  }

  /** True when the first node resolved from the path holds a date/time value. */
  @Override
  public boolean isDateTime() {

    return asDateTime() != null;
  }

  /** This implementation always returns {@code true}. */
  @Override
  public boolean isList() {

    return true;
  }

  /** This implementation always returns {@code true}. */
  @Override
  public boolean isNumeric() {

    return true;
  }

  @Override
  public String getValue() {

    String value = null;
    DataModelNode node = resolveFirstNode();

    if (node != null && node instanceof Value) {

      value = ((Value) node).getValue();
    }

    return value;
  }

  @Override
  public boolean hasValue() {

    boolean hasValue = false;
    DataModelNode node = resolveFirstNode();

    if (node != null && node instanceof Value) {

      hasValue = ((Value) node).hasValue();
    }

    return hasValue;
  }

  /**
   * Returns the specified item in the list of nodes resolved from this expression, applying the
   * node substitution, if any.
   *
   * @param index the zero-based index of the item to return
   * @return the requested item
   */
  @NonNull
  @Override
  public Expression getItem(int index) {

    // Each call resolves the whole path again, so walking the list by index repeats the resolution
    // per item. An index outside the resolved list throws from elementAt.
    Vector<DataModelNode> nodes = PathResolver.resolveAll(startNode, path);
    DataModelNode node = nodes.elementAt(index);
    return new NodeExpression(node == substitutionCandidate ? substitutionReplacement : node);
  }

  /**
   * Returns a snapshot of all the items in the list of nodes resolved from this expression,
   * applying the node substitution, if any.
   *
   * @return the list of items
   */
  @NonNull
  @Override
  public List<NodeExpression> getSnapshotOfAllItems() {

    Vector<DataModelNode> nodes = PathResolver.resolveAll(startNode, path);
    // A path that resolves to nothing yields an empty list instead of an exception.
    if (nodes == null) {
      return Collections.emptyList();
    }
    List<NodeExpression> expressions = new ArrayList<>(nodes.size());
    for (DataModelNode node : nodes) {
      DataModelNode item = node == substitutionCandidate ? substitutionReplacement : node;
      expressions.add(new NodeExpression(item));
    }
    return expressions;
  }

  /**
   * {@inheritDoc}
   *
   * <p>This implementation provides a substitute node for the specified node, to be used in place
   * of the original when the data model node for this expression is resolved.
   *
   * @param candidate the candidate data model node to substitute if it is resolved for this
   *     expression
   * @param replacement the replacement data model node to resolve in place of the candidate
   *     substitute
   */
  @Override
  public void substituteNode(DataModelNode candidate, DataModelNode replacement) {

    // Both nodes are required. Only one pair is held: a later call replaces the earlier
    // substitution.
    if (candidate == null || replacement == null) {

      throw new IllegalStateException("null data model substitution node");
    }

    substitutionCandidate = candidate;
    substitutionReplacement = replacement;
  }

  /**
   * {@inheritDoc}
   *
   * <p>This implementation requires that this node specifies a non-null start node and an non-empty
   * path.
   */
  @Override
  public void validate() {

    // A whitespace-only path fails here; the path is checked before startNode, so a node missing
    // both reports the path.
    if (path == null || path.trim().length() == 0) {

      throw new IllegalStateException(
          "deferred expression node requires a non-empty path");

    } else if (startNode == null) {

      throw new IllegalStateException(
          "deferred expression node requires a non-null start node");
    }
  }

  /**
   * Resolves the first data model node for this expression, replacing it with the substitute node
   * if it is the substitution candidate.
   *
   * @return the resolved data model node or {@code null} if no node could be resolved
   */
  public final DataModelNode resolveFirstNode() {

    DataModelNode firstNode = null;
    Vector<DataModelNode> nodes = PathResolver.resolveAll(startNode, path);

    // Both a null and an empty resolution give null, which makes the asXxx methods and getValue
    // return null and hasValue return false.
    if (nodes != null && !nodes.isEmpty()) {

      firstNode = nodes.firstElement();

      if (firstNode == substitutionCandidate) {

        firstNode = substitutionReplacement;
      }
    }
    return firstNode;
  }
}
