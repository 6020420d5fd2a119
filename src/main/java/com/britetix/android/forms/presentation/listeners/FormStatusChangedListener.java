package com.britetix.android.forms.presentation.listeners;

/**
 * Fragments -- QuestionController to alert its Form that an answer has been added or updated to this FormAnswerContainer
 */
public interface FormStatusChangedListener {

    /**
     * Called after an answer is added or updated in the container.
     */
    void formStatusModified();

}
