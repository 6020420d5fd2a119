package com.britetix.android.forms.controllers;

import android.text.InputType;

import androidx.annotation.NonNull;

import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.PhoneNumberAnswer;
import com.britetix.android.forms.presentation.activities.BaseActivity;

/**
 * A question controller that is configured to collect phone number answers.
 */
public class PhoneNumberQuestionController extends TextQuestionControllerBase
{
	@NonNull
	public PhoneNumberAnswer answer;

	/**
	 * Constructs a new question controller that will collect phone number answers.
	 *
	 * @param answer the answer that will be collected by this controller.
	 */
	public PhoneNumberQuestionController(@NonNull PhoneNumberAnswer answer)
	{
		this.answer = answer;
	}

	@Override
	public void answerChanged(@NonNull Answer answer)
	{
		super.answerChanged(answer);
		// The answer may change off the UI thread or after the view is gone. The text field is
		// refreshed only on the UI thread and only while attached.
		BaseActivity.queueOnUiThread(() -> {
			if(isAttachedToView())
			{
				updateEditText();
			}
		});
	}

	@NonNull
	@Override
	public PhoneNumberAnswer getAnswer()
	{
		return answer;
	}

	@Override
	public String getAnswerText()
	{
		return answer.getAnswer();
	}

	@Override
	public int getInputType()
	{
		// Selects the phone keypad. The stored text is not checked here.
		return InputType.TYPE_CLASS_PHONE;
	}

	@Override
	public void onClearClicked()
	{
		answer.clearAnswer();
	}

	@Override
	public void setAnswerText(String text)
	{
		answer.setAnswer(text);
	}
}
