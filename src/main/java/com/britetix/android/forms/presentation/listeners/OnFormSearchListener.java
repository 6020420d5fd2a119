package com.britetix.android.forms.presentation.listeners;

import com.britetix.android.forms.presentation.viewmodels.FormType;

/**
 * Search position listener to communicate between the search StoreViewFragment and the StoreFragment
 */
public interface OnFormSearchListener {
    /**
     * Called when search opens; results are loaded and removed separately.
     */
    void onFormSearchOpened();

    void loadFormSearchResults();

    void removeFormSearchResults();

    /**
     * Receives the search query text as it was entered.
     */
    void onFormSearchQuery(String originalQuery);

    void onFormSearchClosed();

    /**
     * Receives the newly chosen form type filter.
     */
    void onFilterOptionChanged(FormType formType);
}
