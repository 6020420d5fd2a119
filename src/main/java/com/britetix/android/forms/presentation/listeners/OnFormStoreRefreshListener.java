package com.britetix.android.forms.presentation.listeners;

/**
 * Listener for whenever the user presses the refresh button on a Form item
 */
public interface OnFormStoreRefreshListener {

    /**
     * Called when the user presses refresh on a form item.
     */
    void onRefresh();

}
