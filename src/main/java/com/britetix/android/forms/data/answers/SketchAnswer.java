/*
 * Stores a sketch as a JPEG file through ExternalFileAnswer. Unlike signatures, sketches can be
 * loaded from raw image bytes, which are decoded to a Bitmap and re-encoded at quality 100.
 * Bitmaps set directly are compressed at a quality the question picks from the image's width and
 * height.
 */
package com.britetix.android.forms.data.answers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.britetix.android.forms.controllers.SketchQuestionController;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.questions.SketchQuestion;
import com.britetix.android.forms.util.Utils;

import java.io.File;
import java.io.IOException;

public class SketchAnswer extends ExternalFileAnswer {

	public SketchQuestion question;

	public SketchAnswer(SketchQuestion question, DataModelNode parentNode, AnswerListener listener) {
		super(parentNode, listener);
        Utils.assertTrue(question != null);
		this.question = question;
	}

    public SketchQuestionController createController() {
        return new SketchQuestionController(this);
    }

    @Override
    public void parseAnswer(Context context, byte[] answerBytes) throws FormException, IOException {
        // decodeByteArray returns null for data it cannot decode, and that null becomes a
        // FormException. A null array fails earlier, on answerBytes.length.
        Bitmap answer = BitmapFactory.decodeByteArray(answerBytes, 0, answerBytes.length);
        if (answer == null) {
            throw new FormException("Failed to decode sketch answer data");
        }
        setAnswer(context, answer, Bitmap.CompressFormat.JPEG, 100, 0);
    }

    public void setAnswer(Context context, Bitmap answer) throws IOException {
        if (answer == null) {
            // The cast picks the File overload, so a null bitmap does not recurse into this
            // method.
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
    public SketchQuestion getQuestion() {
        return question;
    }

    @Override
    public String getFileExtension() {
        return "jpg";
    }

}
