package com.britetix.android.forms.controllers;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.PasswordAnswer;
import com.britetix.android.forms.presentation.activities.BaseActivity;

/**
 * A question controller that is configured to collect password answers.
 */
public class PasswordQuestionController extends TextQuestionControllerBase
{
	@NonNull
	public PasswordAnswer answer;

	/**
	 * Constructs a new question controller configured to collect {@link PasswordAnswer
	 * answers}.
	 *
	 * @param answer the answer that will be collected by this controller.
	 */
	public PasswordQuestionController(@NonNull PasswordAnswer answer)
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

	@Override
	public void configureAnswerWidget(EditText answerText)
	{
		// Masks the typed characters on screen. The input type below also keeps them out of
		// suggestions.
		answerText.setTransformationMethod(new PasswordTransformationMethod());
	}

	@NonNull
	@Override
	public PasswordAnswer getAnswer()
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
		// Combines the text class with the password variation. Neither alone gives a password
		// keyboard.
		return (InputType.TYPE_CLASS_TEXT |
						InputType.TYPE_TEXT_VARIATION_PASSWORD);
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
