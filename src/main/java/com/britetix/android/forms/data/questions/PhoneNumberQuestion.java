/*
 * Phone number question with a single DisableFormatting flag parsed from its extra attributes. The
 * flag is exposed through disableFormatting and written back only when set, and the question is
 * handed to each PhoneNumberAnswer.
 */
package com.britetix.android.forms.data.questions;

import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.PhoneNumberAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;

public class PhoneNumberQuestion extends Question {

    public static final String PHONE_NUMBER_DISABLE_FORMATTING_ATTRIBUTE_NAME = "DisableFormatting";

    public boolean disableFormatting;

    public PhoneNumberQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
        // Boolean.parseBoolean means that a missing attribute, or any value other than "true"
        // ignoring case, keeps formatting enabled.
        disableFormatting = Boolean.parseBoolean(protoQuestion.getExtraAttribute(PHONE_NUMBER_DISABLE_FORMATTING_ATTRIBUTE_NAME));
    }

    public boolean disableFormatting() {
        return disableFormatting;
    }

    @SuppressWarnings({"SuspiciousMethodCalls"})
    @Override
    public HashMap<String, String> getExtraAttributes() {
        // With formatting enabled nothing extra is recorded and the superclass map is returned;
        // when formatting is disabled, the key is added with the value "true".
        if (!disableFormatting) {
            return super.getExtraAttributes();
        }
        else {
            HashMap<String, String> extraAttributes = getNonNullExtraAttributes();
            extraAttributes.put(PHONE_NUMBER_DISABLE_FORMATTING_ATTRIBUTE_NAME,
                Boolean.toString(disableFormatting));
            return extraAttributes;
        }
    }

    @Override
    public Type getType() {
        return Type.PHONE_NUMBER;
    }

    @Override
    public PhoneNumberAnswer createAnswer(DataModelNode node, AnswerListener answerListener) {
        return new PhoneNumberAnswer(this, node, answerListener);
    }
}
