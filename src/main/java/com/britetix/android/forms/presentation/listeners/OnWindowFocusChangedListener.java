/*
 * QuestionsFragment registers itself with FormCompletionActivity; on regaining focus it hides the
 * keyboard and restores scroll.
 */
package com.britetix.android.forms.presentation.listeners;

/**
 * Fragments - QuestionsFragment
 */
public interface OnWindowFocusChangedListener {

    void onWindowFocusChanged(boolean hasFocus);

}
