/*
 * Runs an image question in a form. It binds a layout with camera and gallery buttons and a
 * preview, starts the camera or the image picker through the tracking activity, and passes the
 * returned file or URI to a setter that runs on the thread pool. The ImageAnswerListener callbacks
 * show and dismiss a progress dialog around that work. updateUIVisibility works out which capture
 * sources are enabled, rebuilds the preview thumbnail from the stored answer and wires the click
 * handlers. It runs when the view is created and again on every answer change.
 */
package com.britetix.android.forms.controllers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.LifecycleOwner;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.ImageAnswer;
import com.britetix.android.forms.data.answers.ImageAnswerListener;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.presentation.activities.FormTrackingActivity;
import com.britetix.android.forms.presentation.activities.ImageViewActivity;
import com.britetix.android.forms.presentation.listeners.FormActivityListener;
import com.britetix.android.forms.presentation.util.PermissionsRequest;
import com.britetix.android.forms.presentation.util.SnackBarFactory;
import com.britetix.android.forms.presentation.viewmodels.ImageQuestionModel;
import com.britetix.android.forms.presentation.views.ImageCapture;
import com.britetix.android.forms.util.Utils;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.File;
import java.io.IOException;

public class ImageQuestionController extends QuestionController implements ImageAnswerListener {
    /**
     * Absolute path the camera writes into. The first camera launch creates it, and later launches
     * reuse it until clearAnswerSelection sets it back to null.
     */
    @Nullable
    public String fileName;
    /**
     * Set by the Started callbacks and reset to null by hideProgressDialog on the UI thread. It is
     * null whenever no dialog is showing.
     */
    @Nullable
    public ProgressDialog progressDialog;
    public ImageAnswer answer;

    @BindView(R.id.image_answer_view)
    public ImageView imageAnswerView;
    @BindView(R.id.loading_animation)
    public ImageView loadingAnimation;
    @BindView(R.id.loading_animation_layout)
    public RelativeLayout loadingAnimationLayout;
    @BindView(R.id.image_layout)
    public LinearLayout imageLayout;
    @BindView(R.id.image_name)
    public TextView imageName;
    @BindView(R.id.image_info)
    public TextView imageInfo;
    @BindView(R.id.image_answer_preview)
    public RelativeLayout imageAnswerPreview;
    @BindView(R.id.camera_capture_icon)
    public ImageView cameraCaptureIcon;
    @BindView(R.id.camera_capture_layout)
    public RelativeLayout cameraCaptureLayout;
    @BindView(R.id.camera_icon_layout)
    public LinearLayout cameraIconLayout;
    @BindView(R.id.gallery_capture_icon)
    public ImageView galleryCaptureIcon;
    @BindView(R.id.gallery_capture_layout)
    public RelativeLayout galleryCaptureLayout;
    @BindView(R.id.gallery_icon_layout)
    public LinearLayout galleryIconLayout;
    @BindView(R.id.camera_text)
    public TextView cameraText;
    @BindView(R.id.gallery_text)
    public TextView galleryText;
    /**
     * Not bound by ButterKnife. It is looked up from the activity in onCreateQuestionView and used
     * as the anchor for the "no camera" and "no gallery" snackbars.
     */
    public CoordinatorLayout coordinator;
    /**
     * Holds the hasCamera and hasGallery flags. updateReadonly and updateUIVisibility write them,
     * and setCaptureUIState and the click handlers read them.
     */
    public ImageQuestionModel imageQuestionModel;

    public ImageQuestionController(ImageAnswer answer) {
        this.answer = answer;
        imageQuestionModel = new ImageQuestionModel();
    }

    @Override
    public void answerChanged(@NonNull Answer answer) {
        super.answerChanged(answer);
        // The refresh is queued on the UI thread and skipped if the view has been detached,
        // because updateUIVisibility touches the bound views and calls requireActivity.
        BaseActivity.queueOnUiThread(() -> {
            if (isAttachedToView()) {
                updateUIVisibility();
            }
        });
    }

    /**
     * Has the DialogInterface.OnClickListener shape so it can serve as the remove dialog's
     * positive button; dialog and which are ignored. Clearing fileName makes the next camera
     * launch create a new file.
     */
    public void clearAnswerSelection(@Nullable DialogInterface dialog, int which) {
        this.answer.clearAnswer();
        this.fileName = null;
    }

    /**
     * Launches the camera to capture an image into a cached file for this answer.
     */
    public final void getImageFromCamera() {
        if (getActivity() == null) {
            return;
        }
        // An existing path is reused. Otherwise the file name is built from the answer title with
        // every non-alphanumeric character replaced by an underscore, so "Site photo #1" becomes
        // "Site_photo__1".
        if (TextUtils.isEmpty(this.fileName)) {
            File imageFile = ImageCapture.createImageFile(this.answer.getTitle().replaceAll
                    ("[^a-zA-Z0-9]", "_"), FormsApplication.getAppContext());
            // If the file can't be created, the camera is never launched.
            if (imageFile == null) {
                return;
            }
            this.fileName = imageFile.getAbsolutePath();
        }
        // Check availability of the camera and open
        Intent intent = ImageCapture.intentForImageFromCamera(this.fileName,
                FormsApplication.getAppContext());
        // A null intent ends the call silently, with no message to the user.
        if (intent == null) {
            return;
        }

        // Runs when the tracked activity returns. Its answer parameter shadows the field, so the
        // setter gets the answer passed back by the activity.
        FormActivityListener listener = (resultCode, resultIntent, activity, answer) -> {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // The image is read from the path handed to the camera intent, not from resultIntent,
            // which is not used here.
            File file = new File(this.fileName);
            if (!file.exists() || file.length() == 0) {
                // Sometimes the camera fails to write the image file.
                FormsLog.logErrorLocally(ImageQuestionController.class.getSimpleName(),
                        "getImageFromCamera", "camera did not fill cached image");
                return;
            }
            Utils.galleryUpdate(file, requireActivity());
            // Setting the answer from the file happens on the thread pool, off the UI thread.
            FormsApplication.runInThreadPool(
                    new CameraImageAnswerSetter(answer, activity, file));
        };
        requireActivity().startAndTrackActivity(intent, listener, this.answer);
    }

    /**
     * Called when gallery button is clicked. Lets the user choose an image from the gallery.
     */
    public final void getImageFromGallery() {
        // Open standard Android image picker.
        Intent photoPickerIntent = ImageCapture.intentForImageFromGallery();
        // Returns silently when there is no picker intent or the controller has no activity.
        if (photoPickerIntent == null || getActivity() == null) {
            return;
        }

        FormActivityListener listener = (resultCode, resultIntent, activity, answer) -> {
            // A cancelled pick or a result with no data leaves the answer unchanged.
            if (resultCode != Activity.RESULT_OK || resultIntent == null) {
                return;
            }
            Uri uri = resultIntent.getData();
            if (uri == null) {
                return;
            }
            // Only the URI is passed on; reading it into the answer happens on the thread pool.
            FormsApplication.runInThreadPool(new GalleryImageAnswerSetter(answer, activity, uri));
        };
        requireActivity().startAndTrackActivity(photoPickerIntent, listener, this.answer);
    }

    /**
     * Both the dismissal and the null reset run on the UI thread. Each Started callback queues
     * this before queuing its own dialog, so an earlier dialog is not left on screen.
     */
    public final void hideProgressDialog() {
        BaseActivity.queueOnUiThread(() -> {
            BaseActivity.dismissDialog(this.progressDialog, ImageQuestionController.class
                    .getSimpleName(), "hideProgressDialog");
            this.progressDialog = null;
        });
    }

    @Override
    public void imageFromCameraFailed() {
        this.hideProgressDialog();
        // On failure the dialog is dismissed first and then the storage failure message is shown.
        ImageCapture.showStorageAccessFailed();
    }

    @Override
    public void imageFromCameraStarted() {
        this.hideProgressDialog();
        BaseActivity.queueOnUiThread(() -> {
            // A dialog is created only while an activity is attached and not finishing; otherwise
            // progressDialog stays null.
            if (getActivity() != null && !requireActivity().isFinishing()) {
                this.progressDialog = BaseActivity.showProgressDialog(requireActivity(), null,
                        (requireActivity().getText(R.string.image_question_camera_progress)), true);
            }

        });
    }

    @Override
    public void imageFromCameraSucceeded() {
        this.hideProgressDialog();
    }

    @Override
    public void imageFromGalleryFailed() {
        this.hideProgressDialog();
        ImageCapture.showStorageAccessFailed();
    }

    @Override
    public void imageFromGalleryStarted() {
        this.hideProgressDialog();
        BaseActivity.queueOnUiThread(() -> {
            // Same guard as the camera case, with the gallery progress text.
            if (getActivity() != null && !requireActivity().isFinishing()) {
                this.progressDialog = BaseActivity.showProgressDialog(requireActivity(), null,
                        (requireActivity().getText(R.string.image_question_gallery_progress)), true);
            }

        });
    }

    @Override
    public void imageFromGallerySucceeded() {
        this.hideProgressDialog();
    }

    @Override
    public void onClearClicked() {
        // With an activity, the user must confirm: the positive button clears the answer and the
        // negative button does nothing. With no activity, the answer is cleared at once.
        if (getActivity() != null) {
            Utils.getAlertDialogBuilder(requireActivity())
                    .setTitle(R.string.image_controller_remove_image)
                    .setMessage(R.string.image_controller_remove_description)
                    .setPositiveButton(R.string.image_controller_remove_positive, this::clearAnswerSelection)
                    .setNegativeButton(R.string.image_controller_remove_negative,
                            NoOpDialogClickListener.INSTANCE)
                    .show();
        } else {
            this.clearAnswerSelection(null, 0);
        }
    }

    @Override
    @NonNull
    public View onCreateQuestionView(@NonNull FormTrackingActivity activity,
            @NonNull ViewGroup parent) {
        // The view is inflated without a parent and wrapped by createQuestionContainerView.
        // ButterKnife.bind fills the @BindView fields, which must be set before updateUIVisibility
        // touches them.
        View view = View.inflate(activity, R.layout.material_image_answer_view, null);
        this.onViewsBound(ButterKnife.bind(this, view));
        coordinator = activity.findViewById(R.id.coordinator);
        return this.createQuestionContainerView(activity, view);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Pausing and destroying both dismiss the dialog, so no progress dialog outlives the
        // visible screen.
        this.hideProgressDialog();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        this.hideProgressDialog();
    }

    @Override
    public void onQuestionViewCreated() {
        // Runs the first full refresh once the bound views exist.
        this.updateUIVisibility();
    }

    public final void setCaptureUIState() {
        // The flags are negated because the third argument marks a button read-only, not
        // available.
        setReadOnlyIconUI(cameraText, cameraCaptureLayout, !this.imageQuestionModel.hasCamera());
        setReadOnlyIconUI(galleryText, galleryCaptureLayout, !this.imageQuestionModel.hasGallery());
    }

    @Override
    public void updateReadonly(boolean readonly) {
        super.updateReadonly(readonly);
        // The camera needs the hardware and a writable question, and the gallery needs a writable
        // question that isn't camera-only. For example, a camera-only question on a device with a
        // camera enables the camera and disables the gallery.
        this.imageQuestionModel.setHasCamera(ImageCapture.hasCamera
                (FormsApplication.getAppContext()) && !readonly);
        this.imageQuestionModel.setHasGallery(!this.answer.getQuestion().cameraOnly() && !readonly);
        setCaptureUIState();
    }

    public void updateUIVisibility() {
        // Availability here depends on hardware, on the camera-only setting and on read-only.
        this.imageQuestionModel.setHasCamera(ImageCapture.hasCamera
                (FormsApplication.getAppContext()) && !isReadOnly());
        this.imageQuestionModel.setHasGallery(!this.answer.getQuestion().cameraOnly()
                && !isReadOnly());
        // Both icons are redrawn white at 25dp on every refresh.
        cameraCaptureIcon.setImageDrawable(new IconicsDrawable(FormsApplication.getAppContext())
                .icon(CommunityMaterial.Icon.cmd_camera).color(Color.WHITE).sizeDp(25));
        galleryCaptureIcon.setImageDrawable(new IconicsDrawable(FormsApplication.getAppContext())
                .icon(CommunityMaterial.Icon.cmd_image_area).color(Color.WHITE).sizeDp(25));
        Theme.configureIconTextButtons(requireActivity(), cameraText, cameraCaptureLayout);
        Theme.configureIconTextButtons(requireActivity(), galleryText, galleryCaptureLayout);
        this.setCaptureUIState();
        if (!this.answer.hasAnswer()) {
            imageAnswerPreview.setVisibility(View.GONE);
        } else {
            imageAnswerPreview.setVisibility(View.VISIBLE);
            // Builds the thumbnail by copying the answer into a temp file, decoding it to fit
            // within 100dp by 100dp, and deleting the file. deleteOnExit covers the case where
            // that delete is never reached. The bitmap is only set through the UI-thread queue.
            File file = ImageCapture.createTempImageFile(FormsApplication.getAppContext());
            if (file == null) {
                ImageCapture.showStorageAccessFailed();
                FormsLog.logError(FormsApplication.getAppContext(), ImageQuestionController
                        .class.getSimpleName(), "loadImage()", "cache file is null.");
            } else {
                try {
                    file.createNewFile();
                    file.deleteOnExit();
                    this.answer.copyAnswer(file);
                    final Bitmap bitmap = ImageCapture.getResizedBitmap(file.getAbsolutePath(),
                            Utils.dpToPx(100, FormsApplication.getAppContext()), Utils.dpToPx
                                    (100, FormsApplication.getAppContext()));
                    file.delete();
                    BaseActivity.queueOnUiThread(() -> {
                        // A null bitmap means decoding failed; a toast appears only while the view
                        // is still attached.
                        if (bitmap != null) {
                            imageAnswerView.setImageBitmap(bitmap);
                        } else if (isAttachedToView()) {
                            Toast.makeText(FormsApplication.getAppContext(), R.string
                                    .image_controller_failure, Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (IOException e) {
                    // Errors from createNewFile or copyAnswer are logged and reported with the
                    // same toast as a decoding failure.
                    FormsLog.logError(getActivity(), ImageQuestionController.class.getName(), "loadImage", e);
                    BaseActivity.queueOnUiThread(() -> {
                        if (isAttachedToView()) {
                            Toast.makeText(FormsApplication.getAppContext(), R.string
                                    .image_controller_failure, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            imageAnswerPreview.setOnClickListener(v -> {
                // Checks hasAnswer again at click time, since the answer can be cleared after this
                // listener is set. The answer's path goes to ImageViewActivity as an extra.
                if (getActivity() != null && answer.hasAnswer()) {
                    Intent intent = new Intent(requireActivity(), ImageViewActivity.class);
                    intent.putExtra("com.britetix.android.forms.presentation.activities.ImageViewActivity.answerPath",
                            answer.getPath());
                    requireActivity().startActivity(intent);
                }
            });
        }
        cameraIconLayout.setOnClickListener(v -> {
            // Availability is checked at click time. If the camera is off, a snackbar appears;
            // otherwise getImageFromCamera is the callback for a request for both camera and
            // storage permissions.
            if (!this.imageQuestionModel.hasCamera()) {
                BaseActivity.queueOnUiThread(() -> SnackBarFactory
                        .createSnackbar(FormsApplication.getAppContext(), coordinator, R.string
                                .image_controller_no_camera).show());
                return;
            }
            PermissionsRequest.withCameraAndExternalStorageAccess(this.requireActivity(),
                    requireActivity().getString(R.string.image_controller_camera_permissions_rationale),
                    ImageQuestionController.this::getImageFromCamera);
        });
        galleryIconLayout.setOnClickListener(v -> {
            // Same pattern as the camera button, but the gallery asks only for storage permission.
            if (!this.imageQuestionModel.hasGallery()) {
                BaseActivity.queueOnUiThread(() -> SnackBarFactory
                        .createSnackbar(FormsApplication.getAppContext(), coordinator, R.string
                                .image_controller_no_gallery).show());
                return;
            }

            PermissionsRequest.withExternalStorageAccess(this.requireActivity(),
                    requireActivity().getString(R.string.image_controller_gallery_permissions_rationale),
                    ImageQuestionController.this::getImageFromGallery);
        });
    }

    @Override
    public ImageAnswer getAnswer() {
        return answer;
    }
}
