/*
 * Question type for decimal numbers: it reports Type.DECIMAL and builds a DecimalAnswer for a
 * given data model node and answer listener.
 */
package com.britetix.android.forms.data.questions;

import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.DecimalAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;

public class DecimalQuestion extends Question {

    public DecimalQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }

    @Override
    public Type getType() {
        return Type.DECIMAL;
    }

    @Override
    public DecimalAnswer createAnswer(DataModelNode node, AnswerListener answerListener) {
        return new DecimalAnswer(this, node, answerListener);
    }
}
