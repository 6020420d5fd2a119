/*
 * Shows a signature form question either as a capture button, when no signature is stored, or as a
 * scaled preview of the stored image. onCreateQuestionView binds the views, sends taps on the
 * button to SignatureCaptureActivity and taps on the preview to ImageViewActivity, each with the
 * answer's path, then sets visibility once. answerChanged repeats the visibility step on the UI
 * thread while the view is attached. updateUIVisibility builds the preview by copying the answer
 * into a temporary file, decoding a resized bitmap from it and deleting the file.
 */
package com.britetix.android.forms.controllers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.SignatureAnswer;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.presentation.activities.FormTrackingActivity;
import com.britetix.android.forms.presentation.activities.ImageViewActivity;
import com.britetix.android.forms.presentation.activities.SignatureCaptureActivity;
import com.britetix.android.forms.presentation.views.ImageCapture;
import com.britetix.android.forms.util.Utils;

import java.io.File;
import java.io.IOException;

public class SignatureQuestionController extends QuestionController {

    @BindView(R.id.description)
    public TextView description;
    @BindView(R.id.image_option)
    public LinearLayout imageOption;
    @BindView(R.id.signature)
    public ImageView signature;
    @BindView(R.id.signature_layout)
    public LinearLayout signatureLayout;
    @BindView(R.id.signature_preview)
    public RelativeLayout signaturePreview;
    @BindView(R.id.signature_icon)
    public ImageView signatureIcon;
    @BindView(R.id.signature_icon_layout)
    public RelativeLayout signatureIconLayout;

    /**
     * The answer this controller shows and clears; it is set once in the constructor and returned
     * by getAnswer.
     */
    public SignatureAnswer answer;

    public SignatureQuestionController(@NonNull SignatureAnswer answer) {
        this.answer = answer;
    }

    @Override
    public void answerChanged(@NonNull Answer answer) {
        super.answerChanged(answer);
        BaseActivity.queueOnUiThread(
                () -> {
                    if (isAttachedToView()) {
                        updateUIVisibility();
                    }
                }
        );
    }

    @Override
    public void onClearClicked() {
        answer.clearAnswer();
    }

    @NonNull
    @Override
    public View onCreateQuestionView(@NonNull FormTrackingActivity activity, @NonNull ViewGroup container) {
        View rootView = View.inflate(activity, R.layout.signature_answer_view, null);
        onViewsBound(ButterKnife.bind(this, rootView));

        imageOption.setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), SignatureCaptureActivity.class);
            // The answer's path is passed so the capture activity stores the signature into this
            // same answer.
            intent.putExtra("com.britetix.android.forms.presentation.activities.SignatureCaptureActivity.answerPath", answer.getPath());
            requireActivity().startActivity(intent);
        });

        signaturePreview.setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), ImageViewActivity.class);
            intent.putExtra("com.britetix.android.forms.presentation.activities.ImageViewActivity.answerPath", answer.getPath());
            requireActivity().startActivity(intent);
        });

        // Theme styling is applied to the label and the icon before the view is wrapped in its
        // container.
        Theme.configureIconTextButtons(activity, description, signatureIconLayout);
        rootView = createQuestionContainerView(activity, rootView);
        updateUIVisibility();

        return rootView;
    }

    @Override
    public void updateReadonly(boolean readOnly) {
        super.updateReadonly(readOnly);

        setReadOnlyIconUI(description, signatureIconLayout, readOnly);

        // imageOption is null before binding and after unbind, so it is only enabled or disabled
        // while bound.
        if (imageOption != null) {
            imageOption.setEnabled(!readOnly);
        }
    }

    public final void updateUIVisibility() {
        // The bound views are null before binding and after unbind, so the method does nothing
        // then.
        if (signaturePreview == null || imageOption == null) {
            return;
        }

        if (answer.hasAnswer()) {
            signaturePreview.setVisibility(View.VISIBLE);
            imageOption.setVisibility(View.GONE);
            try {
                // createTempImageFile supplies the path; createNewFile makes sure the file exists
                // before copyAnswer writes into it, and deleteOnExit asks for its removal at VM
                // exit in case the delete below is skipped by an exception.
                File tempImageFile =
                        new File(ImageCapture.createTempImageFile(requireActivity()).getAbsolutePath());
                tempImageFile.createNewFile();
                tempImageFile.deleteOnExit();
                answer.copyAnswer(tempImageFile);
                // The bitmap is decoded from the copy, resized to the sizes that Utils.dpToPx
                // gives for 300 and 100.
                final Bitmap tempImage =
                        ImageCapture.getResizedBitmap(tempImageFile.getAbsolutePath(),
                                Utils.dpToPx(300, requireActivity()),
                                Utils.dpToPx(100, requireActivity()));
                // The file is only needed for decoding and is removed as soon as the bitmap
                // exists.
                tempImageFile.delete();
                // Setting the bitmap is posted to the UI thread, and so is the failure toast
                // below.
                BaseActivity.queueOnUiThread(() -> {
                    signature.setImageBitmap(tempImage);
                });
            }
            catch (IOException e) {
                // A failure to create or copy the file is logged and reported by a toast, and the
                // preview stays visible with whatever image it already showed.
                FormsLog.logError(requireActivity(), SignatureQuestionController.class.getName(), "loadImage", e);
                BaseActivity.queueOnUiThread(() -> {
                    Toast.makeText(requireActivity(), R.string.signature_controller_failure, Toast.LENGTH_SHORT).show();
                });
            }
        }
        else {
            // With no answer the preview is hidden and the capture button is shown instead.
            signaturePreview.setVisibility(View.GONE);
            imageOption.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public SignatureAnswer getAnswer() {
        return answer;
    }

}
