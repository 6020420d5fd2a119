/*
 * Models a text question whose one extra setting is a multi-line flag, read from the proto
 * question's extra attributes when it is built. It creates StringAnswer objects for answering.
 * When extra attributes are written back out, the flag is included only if it is set.
 */
package com.britetix.android.forms.data.questions;

import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.StringAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;

/**
 * A question answered with text, on a single line or on multiple lines.
 */
public class StringQuestion extends Question {

    public static final String MULTI_LINE_ATTRIBUTE_NAME = "MultiLine";

    public boolean isMultiLine;

    public StringQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);

        isMultiLine = protoQuestion.isExtraAttributeTrue(MULTI_LINE_ATTRIBUTE_NAME);
    }

    @Override
    public Type getType() {
        return Type.STRING;
    }

    @Override
    public StringAnswer createAnswer(DataModelNode modelNode, AnswerListener answerListener) {
        return new StringAnswer(this, modelNode, answerListener);
    }

    public boolean isMultiLine() {
        return isMultiLine;
    }

    @Override
    public HashMap<String, String> getExtraAttributes() {
        // Do not add the extra attribute unless isMultiLine is true.
        if (!isMultiLine()) {
            return super.getExtraAttributes();
        }

        HashMap<String, String> extraAttributes = getNonNullExtraAttributes();

        extraAttributes.put(MULTI_LINE_ATTRIBUTE_NAME, Boolean.TRUE.toString());

        return extraAttributes;
    }
}
