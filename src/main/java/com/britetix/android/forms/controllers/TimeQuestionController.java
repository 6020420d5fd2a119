package com.britetix.android.forms.controllers;

import androidx.annotation.NonNull;

import com.britetix.android.forms.R;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.TimeAnswer;
import com.britetix.android.forms.presentation.activities.BaseActivity;

import java.util.Date;

/**
 * The controller for displaying a time answer.
 */
public class TimeQuestionController extends DateTimeControllerBase {
    //~ Instance fields --------------------------------------------------------
    public TimeAnswer answer;

    /**
     * Constructor.
     *
     * @param answer The answer for the question.
     */
    public TimeQuestionController(@NonNull TimeAnswer answer) {
        this.answer = answer;
    }

    /**
     * Called when the state of the {@link Answer} has changed. For example if the answer now has an
     * answer when it didn't before, it should update the UI to override the placeholder view and
     * show the new answer text.
     *
     * @param answer The answer that changed.
     */
    @Override
    public void answerChanged(@NonNull Answer answer) {
        super.answerChanged(answer);
        // The refresh is queued onto the UI thread and skipped when the controller is no longer
        // attached to its view.
        BaseActivity.queueOnUiThread(() -> {
            if (isAttachedToView()) {
                updateTime();
            }
        });
    }

    /** Returns the parsable answer text. Over ridden to return the {@link #answerText} for time. */
    @Override
    public String getAnswerText() {
        // Returns the text held in the answerText field rather than formatting the stored Date, so
        // the field shows exactly what was last set.
        return answerText;
    }

    /**
     * Gets a Date object representation of the stored answer.
     *
     * @return the date object of the stored answer or null if no answer stored.
     */
    @Override
    public Date getAnswerValue() {
        return answer.getAnswer();
    }

    /**
     * Listener to notify the controller that the user has clicked the Clear option in the toolbar
     * menu.
     */
    @Override
    public void onClearClicked() {
        answer.clearAnswer();
    }

    /**
     * Sets the parsable answer text. Over ridden to set the value of #answerText for time.
     */
    @Override
    public void setAnswerText(String answerText) {
        // Stores the text and pushes it into the edit text. The stored Date changes only through
        // setAnswerValue.
        this.answerText = answerText;
        updateEditText();
    }

    @Override
    public void setAnswerValue(Date date) {
        answer.setAnswer(date);
    }

    @Override
    public TimeAnswer getAnswer() {
        return answer;
    }

    /**
     * Only the time part is offered: showTime is true, while showDate and showDateTime are false.
     */
    @Override
    public boolean showTime() {
        return true;
    }

    @Override
    public boolean showDate() {
        return false;
    }

    @Override
    public boolean showDateTime() {
        return false;
    }

    @Override
    public int getDateHint() {
        return R.string.time_hint;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
