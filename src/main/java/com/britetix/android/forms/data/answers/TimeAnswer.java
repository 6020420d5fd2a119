/*
 * Holds a time-of-day answer as a Date in the inherited answer field, and gives DateTimeAnswerBase
 * the formats it needs to parse and write it. It writes hours, minutes, seconds and zone offset,
 * and accepts shorter times or full date-time strings on input. The preview uses the short time
 * style of the default locale.
 */
package com.britetix.android.forms.data.answers;

import com.britetix.android.forms.controllers.TimeQuestionController;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.questions.TimeQuestion;
import com.britetix.android.forms.util.Utils;

import java.text.DateFormat;
import java.util.Date;

public class TimeAnswer extends DateTimeAnswerBase {

	public TimeQuestion question;

    public static final String WRITE_FORMAT = "HH':'mm':'ssZZZ";
    /**
     * The accepted inputs are the write format, shorter times down to hours and minutes (for
     * example "14:05"), and date-time forms with a 'T' separator, with or without seconds and
     * zone.
     */
    public static final String[] PARSE_FORMATS = {
        WRITE_FORMAT, "HH':'mm':'ss", "HH':'mm",
        "yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ",
        "yyyy'-'MM'-'dd'T'HH':'mm':'ss",
        "yyyy'-'MM'-'dd'T'HH':'mm" };

	public TimeAnswer(TimeQuestion question, DataModelNode parentNode, AnswerListener listener) {
		super(parentNode, listener);
        Utils.assertTrue(question != null);
		this.question = question;
	}

    @Override
    public void clearAnswer() {
        setAnswer(null);
    }

	public Date getAnswer() {
		return answer;
	}

    @Override
    public String getWriteFormat() {
        return WRITE_FORMAT;
    }

    @Override
    public String getPreviewableAnswer() {
        // Stays null when no time is set, so an empty answer has no preview text.
        String ans = null;
        if (getAnswer() != null) {
            ans = DateFormat.getTimeInstance(DateFormat.SHORT).format(getAnswer());
        }
        return ans;
    }

    @Override
    public String[] getParseFormat() {
        return PARSE_FORMATS;
    }

    @Override
    public Date getDateTimeValue() {
        return answer;
    }

    /**
     * Reports a value that is time only: it has no date part, and its time part is present.
     */
    @Override
    public boolean hasDatePart() {
        return false;
    }

    @Override
    public boolean hasTimePart() {
        return true;
    }

    public TimeQuestionController createController() {
        return new TimeQuestionController(this);
    }

    @Override
    public TimeQuestion getQuestion() {
        return question;
    }

}
