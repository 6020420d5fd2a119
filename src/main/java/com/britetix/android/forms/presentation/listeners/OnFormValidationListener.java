package com.britetix.android.forms.presentation.listeners;

/**
 * Asks the implementer to validate the form.
 */
public interface OnFormValidationListener {

    /**
     * The implementer should iterate through its sub views and kick off the validation
     */
    void validateForm();

}
