/*
 * Edits a DecimalAnswer through a signed decimal text field. getAnswerText renders the stored
 * BigDecimal with toString, and setAnswerText hands the text to parseAnswer, which may throw
 * ParseException. The justEdited flag marks a change typed while the field has focus. The next
 * answerChanged then skips one refresh and clears the flag, so the re-rendered value does not
 * replace the user's text while they type.
 */
package com.britetix.android.forms.controllers;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.DecimalAnswer;
import com.britetix.android.forms.presentation.activities.BaseActivity;

import java.math.BigDecimal;
import java.text.ParseException;

public class DecimalQuestionController extends TextQuestionControllerBase  {

	public DecimalAnswer answer;
	/**
	 * It is set by the watcher when the text changes in the focused field, and cleared by the next
	 * queued answerChanged update.
	 */
	public boolean justEdited = false;

	public DecimalQuestionController(@NonNull DecimalAnswer answer) {
		this.answer = answer;
	}

	@Override
	public void configureAnswerWidget(EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do Nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Comparing the field with the activity's focused view limits the flag to changes
				// made while the user is in this field.
				if (editText == getActivity().getCurrentFocus()) {
					justEdited = true;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Do Nothing
			}
		});

	}

	@Override
	public void answerChanged(@NonNull Answer answer) {
		super.answerChanged(answer);

		BaseActivity.queueOnUiThread(() -> {
			if (isAttachedToView()) {
				// One refresh is skipped per typed change, and the flag is reset so later external
				// changes refresh the field again.
				if (!justEdited) {
					updateEditText();
				} else {
					justEdited = false;
				}
			}
		});
	}

	@Override
	public void onClearClicked() {
		answer.clearAnswer();
	}

	@Override
	public DecimalAnswer getAnswer(){
		return answer;
	}

	@Override
	public String getAnswerText() {
		BigDecimal value = answer.getAnswer();
		// Returns null when the answer has no value.
		return value == null ? null : value.toString();
	}

	@Override
	public void setAnswerText(String answerText) throws ParseException {
		answer.parseAnswer(answerText);
	}

	@Override
	public int getInputType() {
		// Allows digits, a decimal point and a minus sign.
		return InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_NUMBER_FLAG_SIGNED;
	}
}
