/*
 * Signature variant of ImageQuestionBase. It reports the SIGNATURE type, exposes the inherited
 * cameraOnly and preserveOriginalSize fields through accessors, and creates a SignatureAnswer.
 */
package com.britetix.android.forms.data.questions;

import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.SignatureAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;

public class SignatureQuestion extends ImageQuestionBase {
      
    public SignatureQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }
    
    public boolean cameraOnly() {
        return cameraOnly;
    }
    
    @Override
    public Type getType() {
        return Type.SIGNATURE;
    }
    
    public boolean preserveOriginalSize() {
        return preserveOriginalSize;
    }
    
    @Override
    public SignatureAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
        return new SignatureAnswer(this, parent, listener);
    }
}
