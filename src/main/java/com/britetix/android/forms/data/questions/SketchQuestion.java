package com.britetix.android.forms.data.questions;

import com.britetix.android.forms.data.Resource;
import com.britetix.android.forms.data.ResourceStore;
import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.SketchAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;

/**
 * An image question that is drawn on and can have a background.
 */
public class SketchQuestion extends ImageQuestionBase {

    /**
     * The same key is read in the constructor and written by getExtraAttributes, so the identifier
     * survives a round trip through the extra attributes.
     */
    public static final String BACKGROUND_RESOURCE_ATTRIBUTE_NAME = "backgroundResource";

    public String backgroundResourceIdentifier;

    public SketchQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);

        // The background resource is optional, so the identifier may be null.
        backgroundResourceIdentifier = protoQuestion.getExtraAttribute(BACKGROUND_RESOURCE_ATTRIBUTE_NAME);
    }

    @Override
    public Type getType() {
        return Type.SKETCH;
    }

    @Override
    public SketchAnswer createAnswer(DataModelNode modelNode, AnswerListener answerListener) {
        return new SketchAnswer(this, modelNode, answerListener);
    }

    public boolean cameraOnly() {
        return cameraOnly;
    }

    public boolean preserveOriginalSize() {
        return preserveOriginalSize;
    }

    @Override
    public HashMap<String, String> getExtraAttributes() {
        // Starts from the inherited non-null attribute map and adds the background entry to it.
        HashMap<String, String> extraAttributes = getNonNullExtraAttributes();

        // The background resource is always added, even if it is null.
        extraAttributes.put(BACKGROUND_RESOURCE_ATTRIBUTE_NAME, backgroundResourceIdentifier);

        return extraAttributes;
    }

    /**
     * @return the background resource looked up in the resource store.
     */
    public Resource getBackgroundResource() {
        // The identifier is stored in the constructor, but the lookup runs again on every call.
        return ResourceStore.getInstance().getResource(backgroundResourceIdentifier);
    }
}
