/*
 * No-argument callback signalling that a resource was updated, carrying no payload.
 */
package com.britetix.android.forms.presentation.listeners;

/**
 * Activity - CurrentFormCompletionFragment
 */
public interface OnResourceUpdatedListener {

    void resourceUpdated();

}
