/*
 * Image question whose capture settings come from ImageQuestionBase; it exposes the inherited
 * cameraOnly and preserveOriginalSize flags through methods and creates ImageAnswer objects.
 */
package com.britetix.android.forms.data.questions;

import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.ImageAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;

public class ImageQuestion extends ImageQuestionBase {

    public ImageQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }

    /**
     * Reads the field that the base constructor set from the CameraOnly attribute.
     */
    public boolean cameraOnly() {
        return cameraOnly;
    }

    @Override
    public Type getType() {
        return Type.IMAGE;
    }

    public boolean preserveOriginalSize() {
        return preserveOriginalSize;
    }

    @Override
    public ImageAnswer createAnswer(DataModelNode node, AnswerListener answerListener) {
        return new ImageAnswer(this, node, answerListener);
    }

}
