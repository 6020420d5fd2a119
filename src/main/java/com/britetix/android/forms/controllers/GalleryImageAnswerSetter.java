/*
 * Defers storing a gallery image, identified by its content Uri, into an image answer: run passes
 * the held context and Uri to ImageAnswer.setAnswerFromGallery.
 */
package com.britetix.android.forms.controllers;

import android.content.Context;
import android.net.Uri;

import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.ImageAnswer;

public final class GalleryImageAnswerSetter implements Runnable {
    private final Answer answer;
    private final Context context;
    private final Uri uri;

    public GalleryImageAnswerSetter(Answer answer, Context context, Uri uri) {
        this.answer = answer;
        this.context = context;
        this.uri = uri;
    }

    /**
     * Throws ClassCastException if the held answer is not an ImageAnswer.
     */
    public final void run() {
        ((ImageAnswer) this.answer).setAnswerFromGallery(this.context, this.uri);
    }
}
