/*
 * Callbacks from a progress view: one when it closes, one requesting submission.
 */
package com.britetix.android.forms.presentation.listeners;

/**
 * Fragment - FormProgressView
 */
public interface FormProgressViewListener {

    void progressViewClosed();

    void submitForm();

}
