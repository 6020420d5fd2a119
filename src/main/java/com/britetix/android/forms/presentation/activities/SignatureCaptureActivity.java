/*
 * Captures a drawn signature for a signature answer in the active submission. The answer is found
 * from an intent path in the same way the other question screens do it, and any failure finishes
 * the screen. Submit shows a progress dialog and then, through the thread pool, queues the save
 * onto the UI thread. A blank canvas clears the answer, and otherwise the drawing's bitmap is
 * stored. Success hides the dialog and closes the screen, while failure hides it and shows an
 * alert so the user can try again. The dialog is also dismissed on pause and destroy, and a theme
 * receiver is live only between resume and pause.
 */
package com.britetix.android.forms.presentation.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.data.answers.SignatureAnswer;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.views.DrawingCaptureView;
import com.britetix.android.forms.util.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class SignatureCaptureActivity extends BaseCompatActivity {

    /**
     * The caller must put the answer's path under this key; without it onCreate logs an error and
     * finishes.
     */
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY = "com.britetix.android.forms.presentation.activities.SignatureCaptureActivity.answerPath";

    @BindView(R.id.toolbar)
    public Toolbar toolbar;
    @BindView(R.id.clear)
    public View clear;
    @BindView(R.id.submit)
    public FloatingActionButton submit;

    public View containerView;
    public SignatureAnswer answer;
    /**
     * Null whenever no dialog is showing; hideProgressDialog dismisses it and resets the field.
     */
    public ProgressDialog progressDialog;
    public ThemeChangeReceiver themeReceiver;
    public DrawingCaptureView captureView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get info from previous activity
        boolean success = true;
        String answerPath = getIntent().getStringExtra (INTENT_EXTRA_ANSWER_PATH_KEY);
        if (answerPath == null) {
            FormsLog.logError (this, "SignatureCaptureActivity", "parseIntentData", "missing answer path");
            success = false;
        }
        else {
            Submission submission = FormStore.getInstance().getActiveSubmission();
            if (submission == null) {
                // should never get here
                FormsLog.logError (this, "SignatureCaptureActivity", "parseIntentData", "no active submission");
                success = false;
            }
            else {
                try {
                    // A non-signature answer at this path makes the cast throw, which is logged
                    // and treated as a failed lookup.
                    this.answer = (SignatureAnswer) submission.getAnswer(answerPath);
                } catch (Exception e) {
                    FormsLog.logError(this, "SignatureCaptureActivity", "parseIntentData", e);
                    success = false;
                }
            }
        }

        // The return is needed because finish() does not end onCreate; the setup below would
        // otherwise run with no answer.
        if (!success) {
            finish();
            return;
        }

        Utils.assertTrue(this.answer != null);

        setTitle(R.string.signature_capture_activity_title);
        setContentView(R.layout.signature_capture_activity);
        ButterKnife.bind(this);
        setToolbar (toolbar);

        containerView = findViewById(R.id.SignatureCaptureContainerView);

        captureView = findViewById(R.id.SignatureAnswerCaptureView);
        captureView.setInitialTouchWidth(8.0f);

        submit.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_check).colorRes(android.R.color.white).sizeDp(18));
        submit.setOnClickListener((View view) -> {
            // Any dialog already showing is hidden before a new one is shown, so a second tap
            // replaces it and does not stack another.
            BaseActivity.queueOnUiThread(() -> {
                hideProgressDialog();
                progressDialog = BaseActivity.showProgressDialog (this, null, getText(R.string.signature_capture_save_progress), true);
            });

            // the answer is saved on the UI thread, queued from the thread pool
            FormsApplication.runInThreadPool(() -> BaseActivity.queueOnUiThread(() -> {
                try {
                    // A blank canvas clears the answer rather than storing an empty image.
                    if (captureView.isBlank()) {
                        answer.clearAnswer();
                    }
                    else {
                        // Any exception from storing the bitmap skips the finish below and goes to
                        // the catch.
                        answer.setAnswer(this, captureView.getBitmap());
                    }

                    // Hiding the dialog and finishing are queued after the save, so they run after
                    // the dialog-showing runnable queued at the start of the click.
                    BaseActivity.queueOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            finish();
                        }
                    });
                } catch (Exception e) {
                    FormsLog.logError(this, "SignatureCaptureActivity", "saveAnswer", e);

                    // On failure the screen stays open with the drawing intact, and the alert's
                    // only button just dismisses it.
                    BaseActivity.queueOnUiThread(() -> {
                        hideProgressDialog();

                        AlertDialog.Builder builder = Utils.getAlertDialogBuilder(SignatureCaptureActivity.this);
                        builder.setTitle (R.string.signature_capture_save_failed_dialog_title);
                        builder.setMessage (R.string.signature_capture_save_failed_dialog_message);
                        builder.setPositiveButton (R.string.signature_capture_save_failed_dialog_button, (dialog, which) -> {
                            // do nothing
                        });
                        builder.show();
                    });
                }
            }));
        });

        clear.setOnClickListener((View view) -> {
            captureView.clear();
        });
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before the activity goes away, so it does not outlive the window
        // it belongs to.
        hideProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // This pairs with the registration in onResume; nulling the field lets the next onResume
        // register a new receiver.
        if (themeReceiver != null) {
            BaseActivity.safelyUnregisterLocalReceiver (themeReceiver.activity, themeReceiver);
            themeReceiver = null;
        }
        hideProgressDialog();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (themeReceiver == null) {
            themeReceiver = new ThemeChangeReceiver (this);
            themeReceiver.register();
        }

        updateTheme();
    }

    /**
     * The field is reset to null after dismissing, so later calls and the next submit start with
     * no dialog.
     */
    public final void hideProgressDialog() {
        BaseActivity.dismissDialog(progressDialog, "SignatureCaptureActivity", "hideProgressDialog");
        progressDialog = null;
    }

    /**
     * Registered through LocalBroadcastManager for the app's theme-changed broadcasts; each one
     * reapplies the theme to this screen.
     */
    public class ThemeChangeReceiver extends BroadcastReceiver {
        public SignatureCaptureActivity activity;

        public ThemeChangeReceiver(SignatureCaptureActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.updateTheme();
        }

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addCategory("com.britetix.android.forms.CATEGORY_THEME");
            filter.addAction("com.britetix.android.forms.ACTION_THEME_CHANGED");
            LocalBroadcastManager.getInstance (activity).registerReceiver (this, filter);
        }
    }

    /**
     * Only the container background is themed here; this screen has no list to style.
     */
    public void updateTheme() {
        Theme.configureBackground (this, containerView);
    }
}
