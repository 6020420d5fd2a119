/*
 * Question type for combined date and time answers: it reports Type.DATE_TIME and creates
 * DateTimeAnswer objects bound to a node and a listener.
 */
package com.britetix.android.forms.data.questions;

import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.DateTimeAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;

public class DateTimeQuestion extends Question {

    public DateTimeQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }

    @Override
    public Type getType() {
        return Type.DATE_TIME;
    }

    @Override
    public DateTimeAnswer createAnswer(DataModelNode node, AnswerListener answerListener) {
        return new DateTimeAnswer(this, node, answerListener);
    }
}
