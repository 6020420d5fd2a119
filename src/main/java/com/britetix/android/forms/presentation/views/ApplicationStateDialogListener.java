/*
 * Callbacks for the assignment check result and for opening settings.
 */
package com.britetix.android.forms.presentation.views;

public interface ApplicationStateDialogListener
{
    public void stateChangeSucceeded();

    public void stateChangeFailed();

    public void settingsActivityStarted();
}
