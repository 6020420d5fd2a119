/*
 * Question type for yes/no answers: it reports Type.BOOLEAN and creates a BooleanAnswer bound to
 * this question, a data model node and a listener.
 */
package com.britetix.android.forms.data.questions;

import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.BooleanAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;

public class BooleanQuestion extends Question {

    public BooleanQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }

    @Override
    public Type getType() {
        return Type.BOOLEAN;
    }

    @Override
    public BooleanAnswer createAnswer(DataModelNode node, AnswerListener answerListener) {
        return new BooleanAnswer(this, node, answerListener);
    }
}
