/*
 * Location question with two flags, AutoResolve and UserDraggable, parsed from extra attributes
 * when it is built. Both flags are exposed through methods and written back by getExtraAttributes.
 * The question itself is handed to each LocationAnswer it creates.
 */
package com.britetix.android.forms.data.questions;

import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.LocationAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;

public class LocationQuestion extends Question {

    public static final String AUTO_RESOLVE_ATTRIBUTE_NAME = "AutoResolve";
    public static final String USER_DRAGGABLE_ATTRIBUTE_NAME = "UserDraggable";

    public boolean autoResolve;
    public boolean isUserDraggable;

    public LocationQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
        // Each flag is true only for the text "true" in any case; absent attributes give false.
        autoResolve = Boolean.parseBoolean(protoQuestion.getExtraAttribute(AUTO_RESOLVE_ATTRIBUTE_NAME));
        isUserDraggable = Boolean.parseBoolean(protoQuestion.getExtraAttribute(USER_DRAGGABLE_ATTRIBUTE_NAME));
    }

    public boolean autoResolve() {
        return autoResolve;
    }

    @SuppressWarnings({"SuspiciousMethodCalls"})
    @Override
    public HashMap<String, String> getExtraAttributes() {
        // Unlike the email and phone questions, both keys are written whether true or false, so a
        // false flag still appears as "false" in the map.
        HashMap<String, String> extraAttributes = getNonNullExtraAttributes();
        extraAttributes.put(AUTO_RESOLVE_ATTRIBUTE_NAME, Boolean.toString(autoResolve));
        extraAttributes.put(USER_DRAGGABLE_ATTRIBUTE_NAME, Boolean.toString(isUserDraggable));
        return extraAttributes;
    }

    @Override
    public Type getType() {
        return Type.LOCATION;
    }

    public boolean isUserDraggable() {
        return isUserDraggable;
    }

    @Override
    public LocationAnswer createAnswer(DataModelNode node, AnswerListener answerListener) {
        return new LocationAnswer(this, node, answerListener);
    }
}
