package com.britetix.android.forms.data.expressions;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Denotes an expression that holds references to a list of 0 to n other expressions as argument
 * context or precedence grouping.
 *
 * @param <ExpressionT>
 *         The type of the items returned by {@link #getItem(int)} and
 *         {@link #getSnapshotOfAllItems()}.
 */
public interface ValueList<ExpressionT extends Expression> {

    /**
     * Gets the specified item.
     */
    @NonNull
    public ExpressionT getItem(int index);


    /**
     * Returns a snapshot of all items.
     */
    @NonNull
    public List<ExpressionT> getSnapshotOfAllItems();

}
