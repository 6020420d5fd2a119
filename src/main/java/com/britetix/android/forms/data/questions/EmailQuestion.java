/*
 * Email question that carries one optional flag, ValidateFormat, read from the proto question's
 * extra attributes. getExtraAttributes writes the flag back only when it is set, and createAnswer
 * makes an EmailAnswer.
 */
package com.britetix.android.forms.data.questions;

import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.EmailAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;

public class EmailQuestion extends Question {

    public static final String EMAIL_VALIDATE_FORMAT_ATTRIBUTE_NAME = "ValidateFormat";

    public boolean validateFormat;

    public EmailQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
        // Only a case-insensitive "true" enables validation; a missing attribute leaves it false.
        validateFormat = Boolean.parseBoolean(protoQuestion.getExtraAttribute(EMAIL_VALIDATE_FORMAT_ATTRIBUTE_NAME));
    }

    @Override
    @SuppressWarnings({"SuspiciousMethodCalls"})
    public HashMap<String, String> getExtraAttributes() {
        // A false flag adds nothing, so the superclass map is returned as is; when the flag is
        // true, the key is stored as "true" in the non-null map.
        if (!validateFormat) {
            return super.getExtraAttributes();
        }
        else {
            HashMap<String, String> extraAttributes = getNonNullExtraAttributes();
            extraAttributes.put(EMAIL_VALIDATE_FORMAT_ATTRIBUTE_NAME, Boolean.toString(
                validateFormat));
            return extraAttributes;
        }
    }

    @Override
    public Type getType() {
        return Type.EMAIL;
    }

    public boolean validateFormat() {
        return validateFormat;
    }

    @Override
    public EmailAnswer createAnswer(DataModelNode node, AnswerListener answerListener) {
        return new EmailAnswer(this, node, answerListener);
    }
}
