/*
 * Supplies a date-and-time answer. DateTimeAnswerBase stores the Date and handles parsing, saving
 * and change checks. This class gives it a zoned write pattern, three parse patterns, the question
 * and the controller.
 */
package com.britetix.android.forms.data.answers;

import com.britetix.android.forms.controllers.DateTimeQuestionController;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.questions.DateTimeQuestion;
import com.britetix.android.forms.util.Utils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Answer to a {@link DateTimeQuestion}.
 */
public class DateTimeAnswer extends DateTimeAnswerBase {

    /**
     * The base parseAnswer tries these patterns in order: first the full form with a zone offset,
     * then without the offset, then without seconds. Text ending at minutes, such as "T10:30",
     * fails the first two and matches the third. Text without an offset is read in the default
     * time zone of SimpleDateFormat.
     */
    public static final String[] PARSE_FORMATS = new String[]{
            DateTimeAnswer.WRITE_FORMAT,
            "yyyy'-'MM'-'dd'T'HH':'mm':'ss",
            "yyyy'-'MM'-'dd'T'HH':'mm"};

    /**
     * ZZZ writes a numeric zone offset such as +0100, so the saved text records the zone it was
     * written in.
     */
    public static final String WRITE_FORMAT = "yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ";

    public DateTimeQuestion question;

    /**
     * Create the DateTimeAnswer instance.
     *
     * @param question the associated {@link DateTimeQuestion}
     * @param dataModelNode the data model node
     * @param answerListener the answer listener
     */
    public DateTimeAnswer(DateTimeQuestion question, DataModelNode dataModelNode,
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
        // The preview joins the medium date and the short time with " at ", both in the default
        // locale.
        return getAnswer() != null ?
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(getAnswer()) + " at " +
                        DateFormat.getTimeInstance(DateFormat.SHORT).format(getAnswer()) :
                null;
    }

    @Override
    public DateTimeQuestionController createController() {
        return new DateTimeQuestionController(this);
    }

    @Override
    public DateTimeQuestion getQuestion() {
        return question;
    }

    @Override
    public String getWriteFormat() {
        return DateTimeAnswer.WRITE_FORMAT;
    }

    @Override
    public boolean hasDatePart() {
        return true;
    }

    @Override
    public boolean hasTimePart() {
        return true;
    }
}
