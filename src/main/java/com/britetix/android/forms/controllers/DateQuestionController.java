/*
 * Specializes DateTimeControllerBase for date-only answers. The three show flags select date entry
 * only. The Date value is read from and written to a DateAnswer, and the displayed text is kept in
 * the base field answerText. answerChanged queues a date refresh on the UI thread, which runs only
 * while the view is still attached.
 */
package com.britetix.android.forms.controllers;

import androidx.annotation.NonNull;

import com.britetix.android.forms.R;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.DateAnswer;
import com.britetix.android.forms.presentation.activities.BaseActivity;

import java.util.Date;

public class DateQuestionController extends DateTimeControllerBase {

    /* answer */
    public DateAnswer answer;

    // ---------------------------------------------------------------------------------------------

    public DateQuestionController(@NonNull DateAnswer answer) {
        this.answer = answer;
    }

    // ---------------------------------------------------------------------------------------------
    // base class support
    // ---------------------------------------------------------------------------------------------

    @Override
    public DateAnswer getAnswer() {
        return answer;
    }

    @Override
    public boolean showTime() {
        return false;
    }

    @Override
    public boolean showDate() {
        return true;
    }

    @Override
    public boolean showDateTime() {
        return false;
    }

    @Override
    public int getDateHint() {
        return R.string.date_hint;
    }

    @Override
    public Date getAnswerValue() {
        // The Date goes straight to and from the DateAnswer, with no conversion here.
        return answer.getAnswer();
    }

    @Override
    public void setAnswerValue(Date value) {
        answer.setAnswer(value);
    }

    @Override
    public String getAnswerText() {
        return answerText;
    }

    @Override
    public void setAnswerText(String value) {
        // The text is stored before updateEditText is called, so the field shows the new value.
        answerText = value;
        updateEditText();
    }

    @Override
    public void onClearClicked() {
        answer.clearAnswer();
    }

    @Override
    public void answerChanged(@NonNull Answer answer) {
        super.answerChanged(answer);

        BaseActivity.queueOnUiThread(() -> {
            if (!isAttachedToView()) {
                return;
            }

            this.updateDate();
        });
    }

    // ---------------------------------------------------------------------------------------------
    // text watcher
    // ---------------------------------------------------------------------------------------------

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

}
