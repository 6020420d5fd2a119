/*
 * Defers storing a camera image file into an image answer: run passes the held context and file to
 * ImageAnswer.setAnswerFromCamera.
 */
package com.britetix.android.forms.controllers;

import android.content.Context;

import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.ImageAnswer;

import java.io.File;

public final class CameraImageAnswerSetter implements Runnable {
    private final Answer answer;
    private final Context context;
    private final File file;

    public CameraImageAnswerSetter(Answer answer, Context context, File file) {
        this.answer = answer;
        this.context = context;
        this.file = file;
    }

    /**
     * Any Answer that is not an ImageAnswer makes this cast throw ClassCastException.
     */
    public final void run() {
        ((ImageAnswer) this.answer).setAnswerFromCamera(this.context, this.file);
    }
}
