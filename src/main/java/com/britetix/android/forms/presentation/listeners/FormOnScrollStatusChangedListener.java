package com.britetix.android.forms.presentation.listeners;

/**
 * Fragment - Used to indicate whether the user should be able to scroll the form (e.g., user is trying to draw a signature)
 */
public interface FormOnScrollStatusChangedListener {

    /**
     * Passing false disables form scrolling, for example while a signature is drawn.
     */
    void onFormScrollEnabled(Boolean enableScroll);

}
