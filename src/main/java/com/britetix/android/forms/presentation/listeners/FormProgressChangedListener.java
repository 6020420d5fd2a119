package com.britetix.android.forms.presentation.listeners;

/**
 * Progress changing listener to update filtered form result
 */
public interface FormProgressChangedListener {
    /**
     * Receives the new progress as a whole-number percentage.
     */
    void progressChanged(int progressPercentage);
}
