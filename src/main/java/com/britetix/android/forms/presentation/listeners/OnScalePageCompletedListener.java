/*
 * Signals, with no arguments, that a page scale has completed.
 */
package com.britetix.android.forms.presentation.listeners;

/**
 * Activity - CurrentFormCompletionFragment
 */
public interface OnScalePageCompletedListener {

    void onScaleCompleted();

}
