/*
 * Edits an integer answer through the shared text-question base. The stored Long is shown as text
 * and parsed back by IntegerAnswer.parseAnswer, which may throw ParseException for input it
 * rejects.
 */
package com.britetix.android.forms.controllers;

import android.text.InputType;

import androidx.annotation.NonNull;

import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.IntegerAnswer;
import com.britetix.android.forms.presentation.activities.BaseActivity;

import java.text.ParseException;

public class IntegerQuestionController extends TextQuestionControllerBase {
    public IntegerAnswer answer;

    public IntegerQuestionController(@NonNull IntegerAnswer answer) {
        this.answer = answer;
    }

    @Override
    public void answerChanged(@NonNull Answer answer) {
        super.answerChanged(answer);
        // The text refresh is queued on the UI thread and skipped if the view has been detached.
        BaseActivity.queueOnUiThread(() -> {
            if (isAttachedToView()) {
                updateEditText();
            }
        });
    }

    @Override
    public String getAnswerText() {
        Long value = answer.getAnswer();
        // A missing answer gives null rather than an empty string; 42 gives "42".
        return value != null ? value.toString() : null;
    }

    @Override
    public IntegerAnswer getAnswer() {
        return answer;
    }

    @Override
    public int getInputType() {
        // A numeric keyboard with the signed flag, so negative values such as -5 can be typed.
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
    }

    @Override
    public void onClearClicked() {
        // Clears at once, with no confirmation dialog.
        answer.clearAnswer();
    }

    @Override
    public void setAnswerText(String s) throws ParseException {
        answer.parseAnswer(s);
    }
}
