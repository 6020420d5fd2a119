package com.britetix.android.forms.presentation.listeners;

/**
 * Sends the filter option to the FormStoreViewFragment
 */
public interface OnFormFilterClickedListener {
    /**
     * Receives the filter option that was clicked, as an int.
     */
    void onFilterOptionClicked(int filterOptionClicked);
}
