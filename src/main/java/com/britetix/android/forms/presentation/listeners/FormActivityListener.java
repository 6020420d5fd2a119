package com.britetix.android.forms.presentation.listeners;

import android.content.Context;
import android.content.Intent;

import com.britetix.android.forms.data.answers.Answer;

/**
 * Activity - FormCompletionFragments
 */
public interface FormActivityListener {

    /**
     * @param answer can be null
     */
    void activityResult(int requestCode, Intent intent, Context context, Answer answer);

}
