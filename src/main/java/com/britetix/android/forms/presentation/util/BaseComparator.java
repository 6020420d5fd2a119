package com.britetix.android.forms.presentation.util;

import java.util.Comparator;

public abstract class BaseComparator<T> implements Comparator<T> {

    /**
     * Compare objects of type <T> for sorting or insertion into a sorted collection.  Null values
     * are considered less than everything except null.
     *
     * @param s1  First value to compare.
     * @param s2  Second value to compare.
     *
     * @return A negative value, 0, or a positive value if {@param s1} is less than,
     * equal to, or greater than {@param s2}.
     */
    public static <T extends Comparable<T>> int cp(final T s1, final T s2) {
        // Nulls yield the extreme int values rather than -1 or 1, so callers must test only the
        // sign and never negate the result, since -Integer.MIN_VALUE overflows back to MIN_VALUE.
        int rv = Integer.MIN_VALUE;

        if (s1 == null) {
            rv = (s2 == null) ? 0 : Integer.MIN_VALUE;
        } else {
            rv = (s2 == null) ? Integer.MAX_VALUE : s1.compareTo(s2);
        }

        return rv;
    }

    /**
     * Compare two models by null-ness only: null is less than non-null, and two nulls or
     * two non-null models are considered equal.
     *
     * @param model1 The first model
     * @param model2 The second model
     * @param <T> The model on which we're sorting.
     * @return Integer.MIN_VALUE, 0 or Integer.MAX_VALUE as the sort order to {@see Comparator}.
     */
    public static <T> int modelNullCompare(final T model1, final T model2) {
        // Two non-null models give 0, so this settles only the null cases; subclasses compare
        // fields themselves after it.
        int retval = 0;

        if (model1 == null) {
            retval = model2 == null ? 0 : Integer.MIN_VALUE;
        } else {
            retval = model2 == null ? Integer.MAX_VALUE : 0;
        }

        return retval;
    }
}
