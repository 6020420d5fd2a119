package com.britetix.android.forms.controllers;

import android.text.InputType;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.StringAnswer;
import com.britetix.android.forms.presentation.activities.BaseActivity;

/**
 * Controller for a String (i.e., basic text) answer.
 */
public class StringQuestionController extends TextQuestionControllerBase {
    public StringAnswer answer;

    /**
     * Constructor.
     *
     * @param answer The answer
     */
    public StringQuestionController(@NonNull StringAnswer answer) {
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
                updateEditText();
            }
        });
    }

    /**
     * Returns the specific input type the controller wants associated with the underlying
     * EditText View. The value used should be a constant from
     * {@link android.text.InputType}.
     */
    @Override
    public int getInputType() {
        /** Plain text with capitalized sentences and auto-correct. */
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
    }

    @Override
    public String getAnswerText() {
        return answer.getAnswer();
    }

    @Override
    public void setAnswerText(@Nullable String answerText) {
        answer.setAnswer(answerText);
    }

    @Override
    public void onQuestionViewCreated() {
        // Line setup uses the edit text, so it can only run once the view exists.
        configureLines();
    }

    @Override
    public void updateReadonly(boolean isReadonly) {
        super.updateReadonly(isReadonly);
        // The base class calls setInputType, which can change the single-line setting, so the
        // lines are configured again afterwards.
        configureLines();
    }

    /** Configures the lines of the answer text box depending on the formatting. */
    public final void configureLines() {
        // The edit text is used without a null check, so this may only run while the view exists.
        // Multi-line questions take precedence and get at least three lines, even when the answer
        // is calculated. Calculated answers that are not multi-line may wrap but keep their
        // current minimum line count.
        if (answer.getQuestion().isMultiLine()) {
            editText.setSingleLine(false);
            editText.setMinLines(3);
        } else if (answer.isCalculated()) {
            editText.setSingleLine(false);
        } else {
            editText.setMinLines(1);
            editText.setSingleLine(true);

        }
    }

    /**
     * Listener to notify the controller that the user has clicked the Clear option in the toolbar
     * menu.
     */
    @Override
    public void onClearClicked() {
        answer.clearAnswer();
    }

    @Override
    public StringAnswer getAnswer() {
        return answer;
    }
}
