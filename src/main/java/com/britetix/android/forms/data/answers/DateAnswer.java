/*
 * Supplies a date-only answer. DateTimeAnswerBase stores the Date and handles parsing, saving and
 * change checks. This class gives it the single yyyy-MM-dd pattern, the question and the
 * controller.
 */
package com.britetix.android.forms.data.answers;

import com.britetix.android.forms.controllers.DateQuestionController;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.questions.DateQuestion;
import com.britetix.android.forms.util.Utils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Answer to a {@link DateQuestion}.
 */
public class DateAnswer extends DateTimeAnswerBase {

    /**
     * WRITE_FORMAT is declared further down but is a compile-time constant, so it is inlined here
     * and the array holds the pattern rather than null.
     */
    public static final String[] PARSE_FORMATS = new String[]{
            DateAnswer.WRITE_FORMAT};

    public static final String WRITE_FORMAT = "yyyy'-'MM'-'dd";

    public DateQuestion question;

    /**
     * Create the DateAnswer instance.
     *
     * @param question the associated {@link DateQuestion}
     * @param dataModelNode the data model node
     * @param answerListener the answer listener
     */
    public DateAnswer(DateQuestion question, DataModelNode dataModelNode,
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

    /**
     * Gets the answer date.
     *
     * @return the answerValue
     */
    public Date getAnswer() {
        return answer;
    }

    @Override
    public Date getDateTimeValue() {
        return answer;
    }

    /** {@inheritDoc} */
    @Override
    public String[] getParseFormat() {
        return PARSE_FORMATS;
    }

    /** {@inheritDoc} */
    @Override
    public String getPreviewableAnswer() {
        // The preview uses the default locale's medium date style, so it differs from the saved
        // yyyy-MM-dd text.
        return getAnswer() != null ?
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(getAnswer()) :
                null;
    }

    @Override
    public DateQuestionController createController() {
        return new DateQuestionController(this);
    }

    @Override
    public DateQuestion getQuestion() {
        return question;
    }

    @Override
    public String getWriteFormat() {
        return DateAnswer.WRITE_FORMAT;
    }

    /**
     * Together with hasTimePart returning false, this marks the answer as a date without a time of
     * day.
     */
    @Override
    public boolean hasDatePart() {
        return true;
    }

    @Override
    public boolean hasTimePart() {
        return false;
    }
}
