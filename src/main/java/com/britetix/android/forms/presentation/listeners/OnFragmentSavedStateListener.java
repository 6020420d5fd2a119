/*
 * QuestionsFragment.onSaveInstanceState reports its answer path and the topmost visible question's
 * identifier.
 */
package com.britetix.android.forms.presentation.listeners;

/**
 * Activity - QuestionsFragment
 */
public interface OnFragmentSavedStateListener {

    void onSavedState(String answerPath, String questionIdentifier);

}
