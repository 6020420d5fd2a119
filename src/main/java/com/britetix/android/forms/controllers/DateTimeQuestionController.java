/*
 * Backs the base controller with a DateTimeAnswer and fixes it in combined date-time mode, so taps
 * open the slide picker and the text is built by updateDateTime. answerChanged reformats the text
 * on the UI thread, but only while the view is attached.
 */
package com.britetix.android.forms.controllers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.britetix.android.forms.R;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.DateTimeAnswer;
import com.britetix.android.forms.presentation.activities.BaseActivity;

import java.util.Date;

public class DateTimeQuestionController extends DateTimeControllerBase {


	public DateTimeAnswer answer;

	public DateTimeQuestionController(@NonNull DateTimeAnswer answer){
		this.answer = answer;
	}

	@Override
	public void answerChanged(@NonNull Answer answer) {
		super.answerChanged(answer);
		// Queued on the UI thread because updateDateTime touches editText. The attachment check
		// skips the update when no view exists.
		BaseActivity.queueOnUiThread(() -> {
			if (isAttachedToView()) {
				updateDateTime();
			}
		});
	}

	@Override
	public String getAnswerText() {
		return answerText;
	}

	@Override
	public void setAnswerText(String answerText) {
		this.answerText = answerText;
		updateEditText();
	}

	@Override
	public DateTimeAnswer getAnswer(){
		return answer;
	}

	@Override
	public Date getAnswerValue(){
		return answer.getAnswer();
	}

	@Override
	public void setAnswerValue(@Nullable Date date) {

		answer.setAnswer(date);
	}

	@Override
	public void onClearClicked() {
		answer.clearAnswer();
	}

	@Override
	public int getDateHint() {
		return R.string.date_time_hint;
	}

	@Override
	public boolean showDate() {
		return false;
	}

	@Override
	public boolean showTime() {
		return false;
	}

	/**
	 * This is the only mode flag that returns true, so the date-only and time-only branches of the
	 * base class never run.
	 */
	@Override
	public boolean showDateTime() {
		return true;
	}

}
