/*
 * Specializes the file answer for JPEG images of an ImageQuestion, which decides quality, resizing
 * and whether gallery input is allowed. When the question preserves the original size, camera and
 * gallery input is copied as is. Otherwise ImageCapture decodes it with a size argument of 1024,
 * and the result is re-encoded with the source's EXIF orientation. Each path reports started, then
 * succeeded or failed, to listeners implementing ImageAnswerListener, and catches every exception
 * so that callers see none.
 */
package com.britetix.android.forms.data.answers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.controllers.ImageQuestionController;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.questions.ImageQuestion;
import com.britetix.android.forms.presentation.views.ImageCapture;
import com.britetix.android.forms.util.Utils;

import java.io.File;
import java.io.IOException;

public class ImageAnswer extends ExternalFileAnswer {
    public ImageQuestion question;

    public ImageAnswer(ImageQuestion question, DataModelNode parent, AnswerListener listener) {
        super(parent, listener);
        Utils.assertTrue(question != null);
        this.question = question;
    }

    @Override
    public void parseAnswer(Context context, byte[] imageBytes) throws FormException, IOException {
        // Decoded bytes are stored at JPEG quality 100 with no orientation tag, so the question's
        // size-based quality does not apply here.
        Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        if (image == null) {
            throw new FormException("Failed to decode image answer data");
        }

        setAnswer(context, image, Bitmap.CompressFormat.JPEG, 100, ExifInterface.ORIENTATION_UNDEFINED);
    }

    public void setAnswer(Context context, Bitmap image, int orientation) throws IOException {
        // Quality comes from the question, based on the bitmap's pixel width and height.
        int compressQuality = question.qualityForSize(image.getWidth(), image.getHeight());
        setAnswer(context, image, Bitmap.CompressFormat.JPEG, compressQuality, orientation);
    }

    public void setAnswerFromCamera(Context context, File image) {
        // Started is sent before any work, so listeners can show progress until succeeded or
        // failed follows.
        for (AnswerListener listener: listeners) {
            if (listener instanceof ImageAnswerListener) {
                ((ImageAnswerListener)listener).imageFromCameraStarted();
            }
        }

        try {
            if (question.preserveOriginalSize()) {
                // With original size kept, the camera file is copied byte for byte into a new .jpg
                // answer file.
                setAnswer(context, image);
            }
            else {
                String mediaFilePath = image.getAbsolutePath();
                Bitmap bm = ImageCapture.decodeBitmapToSize(mediaFilePath, 1024);
                // Orientation is read from the source file, and the bitmap overload then writes it
                // as a tag on the new JPEG.
                int orientation = ImageCapture.getExifOrientation(mediaFilePath);

                setAnswer(context, bm, orientation);
            }

            for (AnswerListener listener: listeners) {
                if (listener instanceof ImageAnswerListener) {
                    ((ImageAnswerListener)listener).imageFromCameraSucceeded();
                }
            }
        }
        catch (Exception e) {
            // Any failure, runtime ones included, is logged and turned into a failed notification
            // instead of propagating.
            FormsLog.logError(context, "ImageAnswer", "setAnswerFromCamera", e);

            for (AnswerListener listener: listeners) {
                if (listener instanceof ImageAnswerListener) {
                    ((ImageAnswerListener)listener).imageFromCameraFailed();
                }
            }
        }
    }

    public void setAnswerFromGallery(Context context, Uri imageUri) {
        // Camera-only questions reject gallery input with a logged error and no listener
        // callbacks.
        if (question.cameraOnly()) {
            FormsLog.logError(context, "ImageAnswer", "setAnswerFromGallery", "answering a camera-only image question from gallery");
            return;
        }

        for (AnswerListener listener: listeners) {
            if (listener instanceof ImageAnswerListener) {
                ((ImageAnswerListener)listener).imageFromGalleryStarted();
            }
        }

        try {
            if (question.preserveOriginalSize()) {
                setAnswer(context, imageUri);
            }
            else {
                Bitmap bm = ImageCapture.getImageFromGallery(context, imageUri, 1024);
                int orientation = ImageCapture.getExifOrientation(context, imageUri);

                setAnswer(context, bm, orientation);
            }

            for (AnswerListener listener: listeners) {
                if (listener instanceof ImageAnswerListener) {
                    ((ImageAnswerListener)listener).imageFromGallerySucceeded();
                }
            }
        }
        catch (Exception e) {
            FormsLog.logError(context, "ImageAnswer", "setAnswerFromGallery", e);

            for (AnswerListener listener: listeners) {
                if (listener instanceof ImageAnswerListener) {
                    ((ImageAnswerListener)listener).imageFromGalleryFailed();
                }
            }
        }
    }

    @Override
    public ImageQuestionController createController() {
        return new ImageQuestionController(this);
    }
    @Override
    public ImageQuestion getQuestion() {
        return question;
    }

    @Override
    public String getFileExtension() {
        // Matches the JPEG encoding of the bitmap paths; copied originals also get this extension
        // whatever their format.
        return "jpg";
    }

    // Images have no textual preview.
    @Override
    public String getPreviewableAnswer() {
        return null;
    }
}
