/*
 * Exception type with a fixed serialVersionUID that adds no fields or constructors.
 */
package com.britetix.android.forms.presentation.util;

public class NotImplementedException extends RuntimeException {
    public static final long serialVersionUID = 1L;
}
