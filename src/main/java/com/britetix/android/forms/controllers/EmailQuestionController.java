/*
 * Connects an EmailAnswer's string directly to a text field that shows an email keyboard. Text is
 * passed through without parsing, and answerChanged refreshes the field on the UI thread only
 * while the view is attached.
 */
package com.britetix.android.forms.controllers;

import android.text.InputType;

import androidx.annotation.NonNull;

import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.EmailAnswer;
import com.britetix.android.forms.presentation.activities.BaseActivity;

public class EmailQuestionController extends TextQuestionControllerBase {

	public EmailAnswer answer;
	public EmailQuestionController(@NonNull EmailAnswer answer) {
		this.answer = answer;
	}

	@Override
	public void answerChanged(@NonNull Answer answer) {
		super.answerChanged(answer);

		// Queued on the UI thread because updateEditText touches the view, and skipped when no
		// view is attached.
		BaseActivity.queueOnUiThread(() -> {
			if (isAttachedToView()) {
				updateEditText();
			}
		});
	}

	@Override
	public void onClearClicked() {
		answer.clearAnswer();
	}

	@Override
	public EmailAnswer getAnswer(){
		return answer;
	}

	@Override
	public String getAnswerText() {
		return answer.getAnswer();
	}

	@Override
	public void setAnswerText(String answerText) {
		answer.setAnswer(answerText);
	}

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
	}
}
