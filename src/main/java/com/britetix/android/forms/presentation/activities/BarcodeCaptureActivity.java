/*
 * Lets the user fill in a barcode answer of the active submission, either by scanning it with the
 * camera or by typing it. onCreate looks up the answer from a path passed in the intent, builds a
 * decoder for the answer's question, and gives the decoder to a camera feed view that sits under
 * an overlay. The feed starts on resume and stops on pause and on destroy. A successful decode or
 * a manual entry from the input fragment writes the text into the answer and finishes the
 * activity. The flash and manual-entry buttons are hidden when the camera or the question and
 * answer do not allow them.
 */
package com.britetix.android.forms.presentation.activities;

import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.data.answers.BarcodeAnswer;
import com.britetix.android.forms.data.answers.BarcodeDecoder;
import com.britetix.android.forms.data.answers.BarcodeDecoderListener;
import com.britetix.android.forms.data.questions.BarcodeQuestion;
import com.britetix.android.forms.presentation.fragments.BarcodeInputFragment;
import com.britetix.android.forms.presentation.listeners.BarcodeTextInputListener;
import com.britetix.android.forms.presentation.views.BarcodeOverlayView;
import com.britetix.android.forms.presentation.views.CameraFeedView;
import com.britetix.android.forms.util.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.Result;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

/**
 * The activity that captures a barcode from the device camera.
 *
 * <b>intent extras:</b>
 * <ol>
 * <li>INTENT_EXTRA_ANSWER_PATH_KEY</li>
 * </ol>
 *
 */
public class BarcodeCaptureActivity extends BaseCompatActivity implements BarcodeDecoderListener, BarcodeTextInputListener {

    /**
     * Intent extra key for the path string that parseIntentData passes to the active submission's
     * getAnswer. Without it the activity finishes at once.
     */
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY = "com.britetix.android.forms.presentation.activities.BarcodeCaptureActivity.answerPath";

    /**
     * Tag used both when adding the manual input fragment and when looking it up to remove it, so
     * the two uses must match.
     */
    public static final String TAG_MANUAL_BARCODE_FRAGMENT = "com.britetix.android.forms.presentation.activities.BarcodeCaptureActivity.BarcodeInputFragment";
    /**
     * The answer being filled. It is set only by parseIntentData and is non-null for the rest of
     * onCreate.
     */
    public BarcodeAnswer answer;
    public BarcodeDecoder decoder;
    public CameraFeedView cameraView;
    /**
     * Tracks the light only to choose the button icon. It starts false and flips on every tap,
     * which assumes the camera light starts off.
     */
    public boolean flashOn = false;


    @BindView(R.id.toolbar) public Toolbar toolbar;
    @BindView(R.id.barcode_content) public FrameLayout barcodeContent;
    @BindView(R.id.flash) public FloatingActionButton flash;
    @BindView(R.id.manual_barcode_input) public FloatingActionButton manualBarcodeInput;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // This must run before the layout is built, since everything below needs answer. On
        // failure the activity ends without inflating any views.
        if (!parseIntentData()) {
            finish();
            return;
        }

        setTitle(R.string.barcode_capture_hint);
        setContentView(R.layout.barcode_capture_activity);
        // Binding must follow setContentView so the annotated views exist, and setToolbar then
        // relies on toolbar being bound.
        ButterKnife.bind(this);
        setToolbar(toolbar);

        BarcodeQuestion question = answer.getQuestion();
        decoder = new BarcodeDecoder(question);
        // Registers this activity so that decodeSuccessful receives the decoder's results.
        decoder.addListener(this);
        cameraView = new CameraFeedView(this);
        cameraView.setDecoder(decoder);

        // The flash button is hidden when the camera cannot act as a light. Otherwise it starts
        // with the flash icon, matching flashOn being false.
        if (cameraView == null || !cameraView.hasFlashAsLight(this)) {
            flash.setVisibility(View.GONE);
        } else {
            flash.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_flash).color(ContextCompat.getColor(this, android.R.color.white)).sizeDp(18));
        }

        // Manual entry is offered only when the question allows overriding and the answer is
        // editable. For example, a read-only answer hides the button even when overriding is
        // allowed.
        if (!answer.getQuestion().isManuallyOverridable() || answer.isReadonly()) {
            manualBarcodeInput.setVisibility(View.GONE);
        } else {
            manualBarcodeInput.setVisibility(View.VISIBLE);
            manualBarcodeInput.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_format_text).color(ContextCompat.getColor(this, android.R.color.white)).sizeDp(18));
        }

        // The order of the addView calls sets the stacking: the camera feed is added first, so the
        // overlay is drawn on top of it.
        barcodeContent.addView(cameraView);
        barcodeContent.addView(new BarcodeOverlayView(question, this));
    }


    /**
     * Resolves answer from the intent path and the store's active submission. It logs and returns
     * false when the path or the submission is missing, or when the lookup throws, which includes
     * a ClassCastException if the answer at that path is not a barcode answer.
     */
    private boolean parseIntentData() {

        boolean valid;
        Submission submission;
        String answerPath = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);
        if (answerPath == null) {
            FormsLog.logError(this, "BarcodeCaptureActivity", "parseIntentData", "missing answer path");
            valid = false;
        } else if ((submission = FormStore.getInstance().getActiveSubmission()) == null) {
            FormsLog.logError(this, "BarcodeCaptureActivity", "parseIntentData", "no active submission");
            valid = false;
        } else {
            try {
                answer = (BarcodeAnswer)(submission.getAnswer(answerPath));
                valid = true;
            } catch (Exception ex) {
                FormsLog.logError(this, "BarcodeCaptureActivity", "parseIntentData", ex);
                valid = false;
            }
        }

        if (valid)  { Utils.assertTrue(answer != null); }
        return valid;
    }


    @Override
    public void onDestroy() {

        // Both checks guard against onCreate having finished early, before the decoder and camera
        // view were created.
        if (decoder != null) {
            decoder.destroy();
        }
        if (cameraView != null) {
            cameraView.stopFeed();
        }

        super.onDestroy();
    }


    @Override
    public void onPause() {

        // Stops the camera whenever the activity leaves the foreground. onResume starts it again.
        cameraView.stopFeed();
        super.onPause();
    }


    @Override
    public void onResume() {

        super.onResume();

        // When the feed cannot start, a dialog explains why. Cancelling it and pressing its button
        // both finish the activity, so the capture screen never stays open without a camera.
        if (!cameraView.startFeed()) {
            AlertDialog.Builder builder = Utils.getAlertDialogBuilder(this);
            builder.setTitle(R.string.barcode_error_title);
            builder.setMessage(R.string.barcode_error_message);
            builder.setCancelable(true);
            builder.setOnCancelListener(dialogInterface -> finish());
            builder.setNeutralButton(R.string.barcode_error_button, (dialogInterface, i) -> finish());
            builder.show();
        }
    }


    @OnClick(R.id.flash)
    public void toggleFlash() {

        // flashOn is flipped before the icon is chosen. With the light on, the button shows
        // flash-off, meaning the icon shows what the next tap will do.
        flashOn = !flashOn;

        if (flashOn) {
            flash.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_flash_off).color(ContextCompat.getColor(this, android.R.color.white)).sizeDp(18));
        } else {
            flash.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_flash).color(ContextCompat.getColor(this, android.R.color.white)).sizeDp(18));
        }

        if (cameraView != null) {
            cameraView.toggleFlashAsLight(this);
        }
    }


    @OnClick(R.id.manual_barcode_input)
    public void openManualTextInputFragment() {

        BarcodeInputFragment barcodeInputFragment = new BarcodeInputFragment();
        // Adds the fragment into the manual_barcode_fragment container. Each tap adds a new
        // instance under the same tag.
        getSupportFragmentManager().beginTransaction().add(R.id.manual_barcode_fragment, barcodeInputFragment, TAG_MANUAL_BARCODE_FRAGMENT).commit();
    }


    @Override
    public void saveBarcodeTextInput(String input) {

        // Typed text replaces the answer and closes the activity, the same way a successful scan
        // does.
        answer.setAnswer(input);
        finish();
    }

    @Override
    public void barcodeInputFragmentClosed() {

        // Removes the manual input fragment found by its tag, and does nothing when there is none.
        Fragment fragToDestroy = getSupportFragmentManager().findFragmentByTag(TAG_MANUAL_BARCODE_FRAGMENT);
        if (fragToDestroy != null)
            getSupportFragmentManager().beginTransaction().remove(fragToDestroy).commit();

    }


    @Override
    public void decodeSuccessful(Result result) {

        // Vibrates for 50 ms as feedback before storing the decoded text and finishing.
        Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(50);

        answer.setAnswer(result.getText());
        finish();
    }
}
