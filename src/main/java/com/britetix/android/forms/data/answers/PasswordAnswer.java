package com.britetix.android.forms.data.answers;

import android.content.Context;

import com.britetix.android.forms.controllers.PasswordQuestionController;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.questions.PasswordQuestion;
import com.britetix.android.forms.util.Utils;

import java.text.ParseException;

/**
 * Stores the user's response to a particular password question.
 * 
 */
public class PasswordAnswer extends Answer {
    public PasswordQuestion question;
    public String answer;

    /**
     * Initializes the PasswordAnswer from the provided PasswordQuestion.
     * 
     * @param question
     *            the PasswordQuestion associated with this answer
     */
    public PasswordAnswer(PasswordQuestion question, DataModelNode parent, AnswerListener listener) {
        super(parent, listener);
        Utils.assertTrue(question != null);
        this.question = question;
    }

    @Override
    public void clearAnswer() {
        setAnswer(null);
    }

    @Override
    public void clone(Answer answer, Context context) {
        PasswordAnswer pa = (PasswordAnswer) answer;
        setAnswer(pa.answer);
        super.clone(answer, context);
    }

    /**
     * Returns the password associated with this answer.
     * 
     * @return this answer's password
     */
    public String getAnswer() {
        return this.answer;
    }

    @Override
    public String getPreviewableAnswer() {
        // No preview is ever shown, but getSavableAnswer still returns the text as entered.
        return null;
    }

    @Override
    public PasswordQuestion getQuestion() {
        return this.question;
    }

    @Override
    public String getSavableAnswer() {
        return this.answer;
    }

    @Override
    public boolean hasAnswer() {
        // An empty string counts as unanswered, although setAnswer stores it and treats
        // null-to-empty as a change.
        return this.answer != null && this.answer.length() > 0;
    }

    @Override
    public void parseAnswer(String answer) throws ParseException {
        // Any string is accepted as it is, so this never throws.
        setAnswer(answer);
    }

    /**
     * Sets the password associated with this answer.
     * 
     * @param answer
     *            the password associated with this answer
     */
    public void setAnswer(String answer) {
        // Check if the value has changed
        if (this.answer == null) {
            // Listeners are notified only on a real change. Null and empty are different values
            // here.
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
    public PasswordQuestionController createController() {
        return new PasswordQuestionController(this);
    }

}
