/*
 * Stores a captured signature as a JPEG file through ExternalFileAnswer, with a compression
 * quality that the question picks from the bitmap's width and height. It can only be set from a
 * Bitmap: loading raw bytes through parseAnswer always throws, and it has no text preview.
 */
package com.britetix.android.forms.data.answers;

import android.content.Context;
import android.graphics.Bitmap;

import com.britetix.android.forms.controllers.SignatureQuestionController;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.questions.SignatureQuestion;
import com.britetix.android.forms.util.Utils;

import java.io.File;
import java.io.IOException;

public class SignatureAnswer extends ExternalFileAnswer {

	public SignatureQuestion question;

	public SignatureAnswer(SignatureQuestion question, DataModelNode parentNode, AnswerListener listener) {
		super(parentNode, listener);
        Utils.assertTrue(question != null);
		this.question = question;
	}

    public SignatureQuestionController createController() {
        return new SignatureQuestionController(this);
    }

    @Override
    public void parseAnswer(Context context, byte[] blobValue) throws FormException, IOException {
        // Raw bytes are always rejected, so a stored signature can only come from a bitmap passed
        // to setAnswer.
        throw new FormException("Setting signature answers externally is not allowed");
    }

    public void setAnswer(Context context, Bitmap answer) throws IOException {
        if (answer == null) {
            // The cast selects the File overload, so a null bitmap passes null there instead of
            // recursing into this method.
            setAnswer(context, (File) null);
        } else {
            int quality = question.qualityForSize(answer.getWidth(), answer.getHeight());
            setAnswer(context, answer, Bitmap.CompressFormat.JPEG, quality, 0);
        }
    }

    @Override
    public String getPreviewableAnswer() {
        return null;
    }

    @Override
    public SignatureQuestion getQuestion() {
        return question;
    }

    @Override
    public String getFileExtension() {
        return "jpg";
    }

}
