/*
 * Holds the answer to a BooleanQuestion as a nullable Boolean, where null means unanswered. Text
 * from parseAnswer and values copied by clone both pass through setAnswer, which stores the value
 * and calls answerChanged() only when it really differs from the current one. getSavableAnswer
 * writes "true" or "false", which parseAnswer reads back in any letter case, and getBooleanValue
 * exposes the same value to expressions.
 */
package com.britetix.android.forms.data.answers;

import android.content.Context;

import com.britetix.android.forms.controllers.BooleanQuestionController;
import com.britetix.android.forms.data.expressions.BooleanValue;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.questions.BooleanQuestion;
import com.britetix.android.forms.util.Utils;

import java.text.ParseException;

/**
 * Answer to a {@link BooleanQuestion}.
 */

public class BooleanAnswer extends Answer implements BooleanValue {
    /**
     * Null means no answer, and hasAnswer and getSavableAnswer both test for it.
     */
    public Boolean answer;
    public BooleanQuestion question;

    /**
     * Create the BooleanAnswer instance.
     *
     * @param question the associated {@link BooleanQuestion}
     * @param dataModelNode the data model node
     * @param answerListener the answer listener
     */
    public BooleanAnswer(BooleanQuestion question, DataModelNode dataModelNode,
                         AnswerListener answerListener) {
        super(dataModelNode, answerListener);
        // getQuestion and the parse error message both rely on a non-null question.
        Utils.assertTrue(question != null);
        this.question = question;
    }

    /** {@inheritDoc} */
    @Override
    public void clearAnswer() {
        setAnswer(null);
    }

    /** {@inheritDoc} */
    public void clone(Answer answer, Context context) {
        // The cast throws ClassCastException if the source is not a BooleanAnswer. The value is
        // set before the superclass copy runs.
        BooleanAnswer typedAnswer = (BooleanAnswer) answer;
        setAnswer(typedAnswer.answer);
        super.clone(answer, context);
    }

    /**
     * Gets the answer value.
     *
     * @return the answerValue
     */
    public Boolean getAnswer() {
        return answer;
    }

    @Override
    public Boolean getBooleanValue() {
        return answer;
    }

    /** {@inheritDoc} */
    @Override
    public BooleanQuestionController createController() {
        return new BooleanQuestionController(this);
    }

    /** {@inheritDoc} */
    @Override
    public BooleanQuestion getQuestion() {
        return question;
    }

    /** {@inheritDoc} */
    @Override
    public String getSavableAnswer() {
        // Boolean.toString gives "true" or "false", which parseAnswer accepts back.
        return answer != null ? answer.toString() : null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasAnswer() {
        return answer != null;
    }

    /** {@inheritDoc} */
    @Override
    public void parseAnswer(String value) throws ParseException {
        if (value == null) {
            setAnswer(null);
            return;
        }
        // Trimming first means " TRUE " parses as true, and a blank string clears the answer
        // instead of failing.
        value = value.trim();
        if (value.length() == 0) {
            setAnswer(null);
            return;
        }
        // Matching ignores case, so "True" and "FALSE" are accepted. Any other text, such as "yes"
        // or "1", throws ParseException with offset 0.
        if ("true".equalsIgnoreCase(value)) {
            setAnswer(Boolean.TRUE);
        } else if ("false".equalsIgnoreCase(value)) {
            setAnswer(Boolean.FALSE);
        } else {
            throw new ParseException("BooleanAnswer.parseAnswer: " + "'"
                    + value + "'" + " for question " + getQuestion().getPath()
                    + " cannot be parsed.", 0);
        }

    }

    /**
     * Set answer as TRUE or FALSE.
     *
     * @param answer a Boolean object representing either true or false, or null for no answer
     */
    public void setAnswer(Boolean answer) {
        // A null-to-null change or an equal value returns early, so answerChanged() fires only on
        // a real change. Setting TRUE when TRUE is already stored does nothing, while TRUE to null
        // fires.
        if (this.answer == null) {
            if (answer == null) {
                return;
            }
        } else {
            if (answer != null && this.answer.booleanValue() == answer.booleanValue()) {
                return;
            }
        }

        this.answer = answer;
        answerChanged();
    }

    @Override
    public String getPreviewableAnswer() {
        // A boolean answer gives no preview text.
        return null;
    }
}
