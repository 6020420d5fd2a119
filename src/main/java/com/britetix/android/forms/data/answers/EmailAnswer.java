package com.britetix.android.forms.data.answers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.britetix.android.forms.R;
import com.britetix.android.forms.controllers.EmailQuestionController;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.questions.EmailQuestion;
import com.britetix.android.forms.util.Utils;

import java.text.ParseException;

/**
 * Answer to an {@link EmailQuestion}.
 */

public class EmailAnswer extends Answer {
    /**
     * Both null and "" count as unanswered in hasAnswer.
     */
    public String answer;

    public EmailQuestion question;

    /**
     * Creates the EmailAnswer instance.
     *
     * @param question the associated {@link EmailQuestion}
     * @param dataModelNode the data model node
     * @param answerListener the answer listener
     */
    public EmailAnswer(EmailQuestion question, DataModelNode dataModelNode,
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
        EmailAnswer typedAnswer = (EmailAnswer) answer;
        setAnswer(typedAnswer.answer);
        super.clone(answer, context);
    }

    /**
     * Gets the answer value.
     *
     * @return the answer
     */
    public String getAnswer() {
        return answer;
    }

    /** {@inheritDoc} */
    @Override
    public String getPreviewableAnswer() {
        return getAnswer();
    }

    /** {@inheritDoc} */
    @Override
    public String getSavableAnswer() {
        return answer;
    }

    /** {@inheritDoc} */
    @Override
    public String getValidationError(Context context) {
        // Errors from the base class take priority over the format check.
        String validationError = super.getValidationError(context);
        if (!TextUtils.isEmpty(validationError)) {
            return validationError;
        }

        // The format is checked only when the question asks for it.
        if (question.validateFormat()) {
            if (!isValidEmailFormat()) {
                return context.getString(R.string.form_completion_invalid_email_address_error);
            }
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasAnswer() {
        return this.answer != null && this.answer.length() > 0;
    }

    /**
     * @return true if the answer string is empty or a valid email address.
     */
    public final boolean isValidEmailFormat() {
        // An empty answer passes, so required-ness is left to the base validation.
        return TextUtils.isEmpty(answer) || Patterns.EMAIL_ADDRESS.matcher(answer).matches();
    }

    /** {@inheritDoc} */
    @Override
    public void parseAnswer(String value) throws ParseException {
        // The value is stored as given, without trimming; the format is checked only in validate
        // and getValidationError.
        setAnswer(value);
    }

    /**
     * Set answer.
     *
     * @param answer answer or null if no answer
     */
    public void setAnswer(String answer) {
        if (this.answer == null) {
            if (answer == null) {
                return;
            }
        } else {
            // The comparison is case-sensitive, and "" differs from null, so setting "" over null
            // still notifies.
            if (answer != null && this.answer.equals(answer)) {
                return;
            }
        }

        this.answer = answer;
        answerChanged();
    }

    /**
     * Validate the answer.
     *
     * @return true if the answer is valid, otherwise false
     */
    @Override
    public boolean validate() {
        // This applies the same checks as getValidationError but returns a boolean instead of a
        // message.
        if (!super.validate()) {
            return false;
        }

        if (question.validateFormat()) {
            return isValidEmailFormat();
        }
        return true;
    }

    @Override
    public EmailQuestionController createController() {
        return new EmailQuestionController(this);
    }

    @Override
    public EmailQuestion getQuestion() {
        return question;
    }
}
