/*
 * Holds a whole-number answer as a nullable Long and exposes it to expressions as a Number.
 * Clearing, cloning and parsing all go through setAnswer, which calls answerChanged only when the
 * value really changes, so listeners are never notified for an equal value.
 */
package com.britetix.android.forms.data.answers;

import android.content.Context;

import com.britetix.android.forms.controllers.IntegerQuestionController;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.expressions.Number;
import com.britetix.android.forms.data.expressions.NumericValue;
import com.britetix.android.forms.data.questions.IntegerQuestion;
import com.britetix.android.forms.util.Utils;

import java.math.BigDecimal;
import java.text.ParseException;

public class IntegerAnswer extends Answer implements NumericValue {
    public IntegerQuestion question;
    public Long answer;

    public IntegerAnswer(IntegerQuestion question, DataModelNode parent, AnswerListener listener) {
        super(parent, listener);
        Utils.assertTrue(question != null);
        this.question = question;
    }

    @Override
    public void clearAnswer() {
        setAnswer(null);
    }

    @Override
    public void clone(Answer clonee, Context context) {
        setAnswer(((IntegerAnswer)clonee).answer);
        super.clone(clonee, context);
    }

    public Long getAnswer() {
        return answer;
    }

    @Override
    public Number getNumericValue() {
        return answer == null? null : new Number(answer.longValue());
    }

    @Override
    public String getPreviewableAnswer() {
        if (getAnswer() == null) return null;
        return getAnswer().toString();
    }

    @Override
    public String getSavableAnswer() {
        return answer == null? null: answer.toString();
    }

    @Override
    public boolean hasAnswer() {
        return answer != null;
    }

    @Override
    public void parseAnswer(String answer) throws ParseException {
        Long newAnswer;

        if (answer == null) {
            setAnswer(null);
            return;
        }

        answer = answer.trim();
        // A lone minus sign is treated as no answer rather than as a parse error.
        if (answer.length() == 0 || answer.equals("-")) {
            setAnswer(null);
            return;
        }

        try {
            // BigDecimal accepts input such as 1e3 or 12.0, but longValueExact rejects fractions
            // and values outside the long range, e.g. 12.5 or 1e19, and either becomes a
            // ParseException.
            BigDecimal bigDecimal = new BigDecimal(answer);
            newAnswer = bigDecimal.longValueExact();
        }
        catch (Exception e) {
            throw new ParseException("IntegerAnswer: '" + answer + "' for question " + getQuestion().getPath() + " cannot be parsed.", 0);
        }

        setAnswer(newAnswer);
        return;
    }

    /**
     * Compares by numeric value rather than by reference, so null to null or 5 to 5 returns
     * without notifying.
     */
    public void setAnswer(Long answer) {
        if (this.answer == null) {
            if (answer == null) {
                return;
            }
        }
        else {
            if (answer != null && this.answer.longValue() == answer.longValue()) {
                return;
            }
        }

        this.answer = answer;
        answerChanged();
    }

    @Override
    public IntegerQuestionController createController() {
        return new IntegerQuestionController(this);
    }
    @Override
    public IntegerQuestion getQuestion() {
        return question;
    }
}
