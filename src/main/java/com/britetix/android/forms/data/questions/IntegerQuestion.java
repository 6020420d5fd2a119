/*
 * Question type for whole numbers: it reports Type.INTEGER and creates IntegerAnswer objects bound
 * to this question, a node and a listener.
 */
package com.britetix.android.forms.data.questions;

import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.IntegerAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;

public class IntegerQuestion extends Question {

    public IntegerQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }

    @Override
    public Type getType() {
        return Type.INTEGER;
    }

    @Override
    public IntegerAnswer createAnswer(DataModelNode node, AnswerListener answerListener) {
        return new IntegerAnswer(this, node, answerListener);
    }
}
