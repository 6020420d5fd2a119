/*
 * Receives progress callbacks from ImageAnswer for each image taken from the camera or gallery.
 */
package com.britetix.android.forms.data.answers;

public interface ImageAnswerListener extends AnswerListener {
    void imageFromCameraFailed();
    void imageFromCameraStarted();
    void imageFromCameraSucceeded();

    void imageFromGalleryFailed();
    void imageFromGalleryStarted();
    void imageFromGallerySucceeded();
}
