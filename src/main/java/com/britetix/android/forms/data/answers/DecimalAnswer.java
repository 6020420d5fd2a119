/*
 * Holds a decimal answer as a nullable BigDecimal. Text is trimmed and parsed by parseAnswer, and
 * parsed values and clone copies are stored through setAnswer. setAnswer compares by numeric value
 * and calls answerChanged() only on a real change. getNumericValue converts the answer for
 * expressions, keeping whole numbers exact as longs where possible.
 */
package com.britetix.android.forms.data.answers;

import android.content.Context;

import com.britetix.android.forms.controllers.DecimalQuestionController;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.expressions.Number;
import com.britetix.android.forms.data.expressions.NumericValue;
import com.britetix.android.forms.data.questions.DecimalQuestion;
import com.britetix.android.forms.util.Utils;

import java.math.BigDecimal;
import java.text.ParseException;

/**
 * Decimal answer.
 */

public class DecimalAnswer extends Answer implements NumericValue {
    /**
     * Null means no answer. The scale from parsing is kept, so "1.50" is stored with scale 2.
     */
    public BigDecimal answer;

    public DecimalQuestion question;

    /**
     * Create the DecimalAnswer instance.
     *
     * @param question the associated {@link DecimalQuestion}
     * @param dataModelNode the data model node
     * @param answerListener the answer listener
     */
    public DecimalAnswer(DecimalQuestion question, DataModelNode dataModelNode,
                         AnswerListener answerListener) {
        super(dataModelNode, answerListener);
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
        DecimalAnswer typedAnswer = (DecimalAnswer) answer;
        setAnswer(typedAnswer.answer);
        super.clone(answer, context);
    }

    /**
     * Gets the decimal answer.
     *
     * @return the answer
     */
    public BigDecimal getAnswer() {
        return answer;
    }

    /**
     * Whole values with a scale of zero or below become long-backed Numbers when they fit: 42
     * gives 42, and 1E+3 (scale -3) gives 1000. Values with fraction digits, even "1.0" (scale 1),
     * and values outside the long range such as 1E+30 fall through to a double.
     */
    @Override
    public Number getNumericValue() {
        if (answer == null) {
            return null;
        }
        if (answer.scale() <= 0) {
            try {
                return new Number(this.answer.longValueExact());
            } catch (ArithmeticException e) {
                // Outside the range of a long, so it becomes a double.
            }
        }
        return new Number(this.answer.doubleValue());
    }

    @Override
    public String getPreviewableAnswer() {
        // toPlainString avoids exponent notation, so 1E+3 previews as 1000, while
        // getSavableAnswer's toString keeps "1E+3".
        return getAnswer() != null ? getAnswer().toPlainString() : null;
    }

    /** {@inheritDoc} */
    @Override
    public String getSavableAnswer() {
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

        value = value.trim();

        // After trimming, an empty string or a lone minus sign clears the answer instead of
        // raising a parse error.
        if (value.length() == 0 || value.equals("-")) {
            setAnswer(null);
            return;
        }
        try {
            // The BigDecimal constructor accepts forms such as "1e3", "+5" and ".5". Commas or
            // letters throw NumberFormatException, which is rethrown as ParseException with offset
            // 0.
            BigDecimal decimalValue = new BigDecimal(value);
            setAnswer(decimalValue);
        } catch (NumberFormatException e) {
            throw new ParseException("DecimalAnswer: " + "'" + value + "'"
                    + " for question " + getQuestion().getPath()
                    + " cannot be parsed.", 0);
        }
    }

    /**
     * Set answer decimal.
     *
     * @param answer the answer decimal or null if no answer
     */
    public void setAnswer(BigDecimal answer) {
        if (this.answer == null) {
            if (answer == null) {
                return;
            }
        } else {
            // compareTo ignores scale, so replacing 1.0 with 1.00 counts as no change: the old
            // value and its scale stay, and answerChanged() is not called.
            if (answer != null && this.answer.compareTo(answer) == 0) {
                return;
            }
        }

        this.answer = answer;
        answerChanged();
    }

    /** {@inheritDoc} */
    @Override
    public DecimalQuestionController createController() {
        return new DecimalQuestionController(this);
    }

    /** {@inheritDoc} */
    @Override
    public DecimalQuestion getQuestion() {
        return question;
    }
}
