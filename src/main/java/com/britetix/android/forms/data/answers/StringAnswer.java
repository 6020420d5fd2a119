/*
 * Holds a free-text answer as a plain String. parseAnswer, clearAnswer and clone all go through
 * setAnswer, which calls answerChanged only when the value really changes. The text is saved
 * unchanged, while the preview flattens line breaks.
 */
package com.britetix.android.forms.data.answers;

import android.content.Context;

import com.britetix.android.forms.controllers.StringQuestionController;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.questions.StringQuestion;
import com.britetix.android.forms.util.Utils;

import java.text.ParseException;

public class StringAnswer extends Answer {
    public StringQuestion question;

	public String answer;

	public StringAnswer(StringQuestion question, DataModelNode parentNode, AnswerListener listener) {
		super(parentNode, listener);
        Utils.assertTrue(question != null);
		this.question = question;
	}

	@Override
	public void clearAnswer() {
		setAnswer(null);
	}

	@Override
	public void clone(Answer from, Context context) {
		StringAnswer fromAnswer = (StringAnswer) from;
		this.setAnswer(fromAnswer.answer);
		super.clone(from, context);
	}

	public String getAnswer() {
		return answer;
	}

    @Override
    public String getSavableAnswer() {
        return answer;
    }

    @Override
	public String getPreviewableAnswer() {
		String ans = getAnswer();
		if (ans == null) {
			return null;
		} else {
			// Line breaks become spaces and the ends are trimmed, so "a\r\nb\n" previews as "a  b"
			// with two spaces.
			return ans.replace('\n', ' ').replace('\r', ' ').trim();
		}
	}

    @Override
    public boolean hasAnswer() {
        // An empty string counts as no answer, even though it is stored and saved as "".
        return answer != null && answer.length() > 0;
    }

	@Override
	public void parseAnswer(String answer) throws ParseException {
		setAnswer(answer);
	}

	public void setAnswer(String answer) {
		// The comparison handles null: null to null and equal strings return early. An empty
		// string differs from null and does fire a change.
		if (this.answer == null) {
			if (answer == null) {
				return;
			}
		} else if (answer != null && this.answer.equals(answer)) {
			return;
		}
		this.answer = answer;
		answerChanged();
	}

    @Override
    public StringQuestionController createController() {
        return new StringQuestionController(this);
    }

    @Override
    public StringQuestion getQuestion() {
        return question;
    }

}
