/*
 * Defines a time question with no settings of its own: it hands the proto question to the base
 * class, reports Type.TIME and creates a TimeAnswer bound to the given model node and listener.
 */
package com.britetix.android.forms.data.questions;

import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.TimeAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;

/**
 * A question answered with a time.
 */
public class TimeQuestion extends Question {

    public TimeQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }

    @Override
    public Type getType() {
        return Type.TIME;
    }

    @Override
    public TimeAnswer createAnswer(DataModelNode modelNode, AnswerListener answerListener) {
        return new TimeAnswer(this, modelNode, answerListener);
    }
}
