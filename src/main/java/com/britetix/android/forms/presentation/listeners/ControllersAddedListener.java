/*
 * Single callback that hands the implementer a whole batch of question controllers at once.
 */
package com.britetix.android.forms.presentation.listeners;

import com.britetix.android.forms.controllers.QuestionController;

import java.util.List;

/**
 * Fragment - FormController
 */
public interface ControllersAddedListener {

    void controllersAdded(List<QuestionController> questionControllers);

}
