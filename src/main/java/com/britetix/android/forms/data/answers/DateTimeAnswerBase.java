package com.britetix.android.forms.data.answers;

import android.content.Context;

import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.expressions.DateTimeValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Answer providing some shared code between {@link DateAnswer} and {@link DateTimeAnswer}.
 */
public abstract class DateTimeAnswerBase extends Answer implements DateTimeValue {
    /**
     * null means no answer.
     */
    public Date answer;

    /**
     * Create the DateTimeAnswerBase instance.
     *
     * @param dataModelNode the data model node
     * @param answerListener the answer listener
     */
    public DateTimeAnswerBase(DataModelNode dataModelNode,
                                 AnswerListener answerListener) {
        super(dataModelNode, answerListener);
    }

    /** {@inheritDoc} */
    public void clone(Answer answer, Context context) {
        DateTimeAnswerBase typedAnswer = (DateTimeAnswerBase) answer;
        setAnswer(typedAnswer.answer);
        super.clone(answer, context);
    }

    /** {@inheritDoc} */
    @Override
    public String getSavableAnswer() {
        // A new formatter is created on each call because SimpleDateFormat instances are not
        // thread-safe. Formatting uses the default time zone.
        return answer != null ? new SimpleDateFormat(getWriteFormat())
                .format(answer) : null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasAnswer() {
        return answer != null;
    }

    /** {@inheritDoc} */
    @Override
    public void parseAnswer(String value) throws ParseException {
        // A null or whitespace-only value clears the answer.
        if (value == null || value.trim().length() == 0) {
            setAnswer(null);
            return;
        }
        // The first format that parses wins. parse(String) accepts a matching prefix and ignores
        // any trailing text, so longer formats must come before shorter ones or the extra fields
        // are silently dropped.
        for (String parseFormat : getParseFormat()) {
            try {
                setAnswer(new SimpleDateFormat(parseFormat).parse(value));
                return;
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new ParseException("DateTimeAnswerBase: " + "'" + value + "'"
                + " for question " + getQuestion().getPath()
                + " cannot be parsed.", 0);
    }

    /**
     * Set answer date.
     *
     * @param answer the answer date or null if no answer
     */
    public void setAnswer(Date answer) {
        if (this.answer == null) {
            if (answer == null) {
                return;
            }
        } else {
            // compareTo compares instants, so two Date objects for the same moment do not trigger
            // a notification.
            if (answer != null && this.answer.compareTo(answer) == 0) {
                return;
            }
        }

        this.answer = answer;
        answerChanged();
    }

    /**
     * Gets the parse formats.
     *
     * @return the formats that can be used for parsing from a string.
     */
    public abstract String[] getParseFormat();

    /**
     * Gets the write format.
     *
     * @return the format that can be used for writing to a string.
     */
    public abstract String getWriteFormat();
}
