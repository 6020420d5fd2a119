/*
 * Question type for password entry: it reports Type.PASSWORD and creates PasswordAnswer objects
 * tied to this question, a node and a listener.
 */
package com.britetix.android.forms.data.questions;

import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.PasswordAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;

public class PasswordQuestion extends Question {

    public PasswordQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }

    @Override
    public Type getType() {
        return Type.PASSWORD;
    }

    @Override
    public PasswordAnswer createAnswer(DataModelNode node, AnswerListener answerListener) {
        return new PasswordAnswer(this, node, answerListener);
    }
}
