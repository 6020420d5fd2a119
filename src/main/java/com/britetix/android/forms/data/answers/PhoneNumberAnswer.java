package com.britetix.android.forms.data.answers;

import android.content.Context;

import com.britetix.android.forms.controllers.PhoneNumberQuestionController;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.questions.PhoneNumberQuestion;
import com.britetix.android.forms.util.Utils;

import java.text.ParseException;

/**
 * Stores the user's response to a particular phone number question.
 * 
 */
public class PhoneNumberAnswer extends Answer {
    public PhoneNumberQuestion question;
    public String answer;

    /**
     * Initializes the PhoneNumberAnswer from the provided PhoneNumberQuestion.
     * 
     * @param question
     *            the PhoneNumberQuestion associated with this answer
     */
    public PhoneNumberAnswer(PhoneNumberQuestion question, DataModelNode parent, AnswerListener listener) {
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
        PhoneNumberAnswer pna = (PhoneNumberAnswer) answer;
        setAnswer(pna.answer);
        super.clone(answer, context);
    }

    /**
     * Returns the phone number associated with this answer.
     * 
     * @return the phone number associated with this answer
     */
    public String getAnswer() {
        return this.answer;
    }

    @Override
    public String getPreviewableAnswer() {
        // The number is previewed exactly as stored, with no formatting.
        return getAnswer();
    }

    @Override
    public PhoneNumberQuestion getQuestion() {
        return this.question;
    }

    @Override
    public String getSavableAnswer() {
        return this.answer;
    }

    @Override
    public boolean hasAnswer() {
        // An empty string counts as unanswered, although it is stored.
        return this.answer != null && this.answer.length() > 0;
    }

    @Override
    public void parseAnswer(String answer) throws ParseException {
        // No format is checked, so any string is accepted and this never throws.
        setAnswer(answer);
    }

    /**
     * Sets the phone number associated with this answer.
     * 
     * @param answer
     *            the phone number associated with this answer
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
    public PhoneNumberQuestionController createController() {
        return new PhoneNumberQuestionController(this);
    }

}
