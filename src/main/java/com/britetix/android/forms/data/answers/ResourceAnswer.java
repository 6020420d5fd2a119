/*
 * Models an answer for a resource question that can never hold a value. It reports no answer,
 * saves and previews as null, ignores clearing, and rejects any non-blank text given to
 * parseAnswer. Its one active role is to supply a ResourceQuestionController for the question it
 * wraps.
 */
package com.britetix.android.forms.data.answers;

import com.britetix.android.forms.controllers.QuestionController;
import com.britetix.android.forms.controllers.ResourceQuestionController;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.questions.ResourceQuestion;
import com.britetix.android.forms.util.Utils;

import java.text.ParseException;

public class ResourceAnswer extends Answer {
    public ResourceQuestion question;

    public ResourceAnswer(ResourceQuestion question, DataModelNode parentNode, AnswerListener listener) {
        super(parentNode, listener);
        // The constructor requires a question, since getQuestion and the error message in
        // parseAnswer both read it.
        Utils.assertTrue(question != null);
        this.question = question;
    }

    @Override
    public QuestionController createController() {
        return new ResourceQuestionController(this);
    }

    @Override
    public void clearAnswer() {
    }

    @Override
    public String getSavableAnswer() {
        return null;
    }

    @Override
    public void parseAnswer(String answer) throws ParseException {
        // Null, empty or whitespace-only input is accepted silently, so loading a blank stored
        // value does not fail. Anything else, such as "x", throws with error offset 0.
        if (answer != null && answer.trim().length() > 0) {
            throw new ParseException("ResourceAnswer.parseAnswer: '" + answer + "' for question "
                    + getQuestion().getPath() + " cannot have an answer.", 0);
        }
    }

    @Override
    public String getPreviewableAnswer() {
        return null;
    }

    @Override
    public boolean hasAnswer() {
        return false;
    }

    @Override
    public ResourceQuestion getQuestion() {
        return question;
    }
}
