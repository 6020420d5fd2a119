/*
 * Question type for date answers: it reports Type.DATE and builds DateAnswer objects tied to this
 * question, a node and a listener.
 */
package com.britetix.android.forms.data.questions;

import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.DateAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;

public class DateQuestion extends Question {

    public DateQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }

    @Override
    public Type getType() {
        return Type.DATE;
    }

    @Override
    public DateAnswer createAnswer(DataModelNode node, AnswerListener answerListener) {
        return new DateAnswer(this, node, answerListener);
    }
}
