/*
 * Shows a sketch question as either a tap target that opens the sketch capture screen or a
 * thumbnail that opens a full image viewer. The view fields are filled when onCreateQuestionView
 * binds the inflated layout, and updateUIVisibility chooses between the two states from
 * answer.hasAnswer(). Answer changes reach answerChanged, which re-runs updateUIVisibility on the
 * UI thread only while the controller is attached. The thumbnail comes from copying the answer
 * into a temporary file, decoding a resized bitmap from it and deleting the file. Clearing asks
 * for confirmation when an activity is available.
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

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.SketchAnswer;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.presentation.activities.FormTrackingActivity;
import com.britetix.android.forms.presentation.activities.ImageViewActivity;
import com.britetix.android.forms.presentation.activities.SketchCaptureActivity;
import com.britetix.android.forms.presentation.views.ImageCapture;
import com.britetix.android.forms.util.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Controller for a sketch answer.
 */
public class SketchQuestionController extends QuestionController {
    /**
     * Each bound field stays null until ButterKnife binds the inflated layout in
     * onCreateQuestionView, and SketchQuestionController_ViewBinding.unbind sets it back to null,
     * so code that runs outside that window must check for null.
     */
    @BindView(R.id.description)
    public TextView description;
    @BindView(R.id.image_option)
    public LinearLayout imageOption;
    @BindView(R.id.image)
    public ImageView image;
    @BindView(R.id.image_name)
    public TextView imageName;
    @BindView(R.id.image_info)
    public TextView imageInfo;
    @BindView(R.id.image_preview)
    public RelativeLayout imagePreview;
    @BindView(R.id.loading_animation)
    public ImageView loadingAnimation;
    @BindView(R.id.loading_animation_layout)
    public RelativeLayout loadingAnimationLayout;
    @BindView(R.id.image_layout)
    public LinearLayout imageLayout;
    @BindView(R.id.sketch_icon)
    public ImageView sketchIcon;
    @BindView(R.id.sketch_icon_layout)
    public RelativeLayout sketchIconLayout;

    /**
     * The sketch answer shown by this controller; its path is the extra handed to both
     * SketchCaptureActivity and ImageViewActivity, and getAnswer returns it.
     */
    public SketchAnswer answer;

    /**
     * Constructor.
     *
     * @param answer The answer
     */
    public SketchQuestionController(@NonNull SketchAnswer answer) {
        this.answer = answer;
    }

    /**
     * Called when the state of the {@link Answer} has changed. For example if the answer now has an
     * answer when it didn't before, it should update the UI to override the placeholder view and
     * show the new answer image.
     *
     * @param answer The answer that changed.
     */
    @Override
    public void answerChanged(@NonNull Answer answer) {
        super.answerChanged(answer);
        // The notification may arrive off the UI thread or after the view is gone, so the refresh
        // is queued and skipped unless the controller is still attached.
        BaseActivity.queueOnUiThread(() -> {
            if (isAttachedToView()) {
                updateUIVisibility();
            }
        });
    }

    /**
     * Listener to notify the controller that the user has clicked the Clear option in the toolbar
     * menu.
     */
    @Override
    public void onClearClicked() {
        // With an activity, the answer is cleared only from the dialog's positive button, and the
        // empty negative handler just lets the dialog close; with no activity, there is no way to
        // show a dialog, so the answer is cleared at once.
        if (getActivity() != null) {
            Utils.getAlertDialogBuilder(requireActivity())
                    .setTitle(R.string.sketch_controller_remove_sketch)
                    .setMessage(R.string.sketch_controller_remove_sketch_description)
                    .setPositiveButton(R.string.image_controller_remove_positive,
                            (dialog, which) -> answer.clearAnswer())
                    .setNegativeButton(R.string.image_controller_remove_negative,
                            (dialog, which) -> {
                            }) // Dismiss
                    .show();
        } else {
            answer.clearAnswer();
        }
    }

    /**
     * Creates the views for this QuestionController.
     */
    @NonNull
    @Override
    public View onCreateQuestionView(@NonNull FormTrackingActivity activity,
            @NonNull ViewGroup parent) {
        View questionView = View.inflate(activity, R.layout.material_sketch_answer_view, null);

        // Binding must come before theming and updateUIVisibility, because both read the bound
        // fields.
        onViewsBound(ButterKnife.bind(this, questionView));

        Theme.configureIconTextButtons(activity, description, sketchIconLayout);

        View view = createQuestionContainerView(activity, questionView);

        // Runs after binding so the early null return in updateUIVisibility does not skip the
        // first layout.
        updateUIVisibility();

        return view;
    }

    @Override
    public void updateReadonly(boolean isReadonly) {
        super.updateReadonly(isReadonly);
        // May be called before the views are bound, hence the null check.
        if (imageOption != null) {
            imageOption.setEnabled(!isReadonly);
        }
        setReadOnlyIconUI(description, sketchIconLayout, isReadonly);
    }

    public void updateUIVisibility() {
        // Without bound views there is nothing to update, for example before onCreateQuestionView
        // or after unbind.
        if (imagePreview == null || imageOption == null) {
            return;
        }

        // An answer shows the preview and hides the capture option; otherwise the reverse.
        if (answer.hasAnswer()) {
            imagePreview.setVisibility(View.VISIBLE);
            imageOption.setVisibility(View.GONE);

            // Load the preview size image
            File saveFile = ImageCapture.createTempImageFile(requireActivity());
            // The answer is copied into this temporary file so that a scaled bitmap can be decoded
            // from a file path.
            File filePath = new File(saveFile.getAbsolutePath());
            try {

                filePath.createNewFile();
                filePath.deleteOnExit(); //this might be too soon to run

                //Copy this file to the temp location
                answer.copyAnswer(filePath);

                // Target thumbnail size of 120 dp by 100 dp, converted to pixels for the resize.
                int desiredWidth = Utils.dpToPx(120, FormsApplication.getAppContext());
                int desiredHeight = Utils.dpToPx(100, requireActivity());
                Bitmap originalImage = ImageCapture.getResizedBitmap(filePath.getAbsolutePath(),
                        desiredWidth, desiredHeight);

                // Setting the bitmap is queued onto the UI thread.
                BaseActivity.queueOnUiThread(() -> image.setImageBitmap(originalImage));
            } catch (IOException e) {
                // A failed copy or decode is logged and reported to the user with a short toast,
                // and the preview image is left unchanged.
                FormsLog.logError(requireActivity(), SketchQuestionController.class.getName(),
                        "loadImage", e);
                BaseActivity.queueOnUiThread(() -> Toast
                        .makeText(requireActivity(), R.string.sketch_controller_failure,
                                Toast.LENGTH_SHORT).show());
            } finally {
                // Runs on success and failure alike, so the temporary copy does not stay on disk
                // after this method.
                filePath.delete();
            }
            // Tapping the preview opens the full image viewer for the same answer path.
            imagePreview.setOnClickListener(view -> {
                Intent i = new Intent(requireActivity(), ImageViewActivity.class);
                i.putExtra("com.britetix.android.forms.presentation.activities.ImageViewActivity.answerPath",
                        answer.getPath());
                requireActivity().startActivity(i);
            });
        } else {
            // With no answer there is nothing to clear, so the clear button is hidden.
            setIsClearButtonVisible(false);
            imagePreview.setVisibility(View.GONE);
            imageOption.setVisibility(View.VISIBLE);
            imageOption.setOnClickListener(view -> {
                Intent intent = new Intent(requireActivity(), SketchCaptureActivity.class);
                intent.putExtra("com.britetix.android.forms.presentation.activities.SketchCaptureActivity.answerPath",
                        answer.getPath());
                requireActivity().startActivity(intent);
            });
        }
    }

    @Override
    public SketchAnswer getAnswer() {
        return answer;
    }
}
