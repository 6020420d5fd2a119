/*
 * Scans a QR code with the camera and uses the decoded text to authenticate a web client. onCreate
 * connects a QRDecoder to a CameraFeedView and places the feed, with a QrCodeView above it, inside
 * barcodeContent. A successful decode stops the feed, shows a progress dialog and queues an
 * AuthenticateWebAppTask. The outcome comes back as a local broadcast to
 * WebAuthenticationResultReceiver, which hides the progress and shows a success or failure dialog.
 * The receiver and the camera feed are started in onResume and stopped in onPause, so results are
 * only received while the activity is resumed.
 */
package com.britetix.android.forms.presentation.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.britetix.android.forms.R;
import com.britetix.android.forms.net.AuthenticateWebAppTask;
import com.britetix.android.forms.net.ServerConnector;
import com.britetix.android.forms.presentation.listeners.QrCodeResultListener;
import com.britetix.android.forms.presentation.util.QRDecoder;
import com.britetix.android.forms.presentation.views.CameraFeedView;
import com.britetix.android.forms.presentation.views.QrCodeView;
import com.britetix.android.forms.util.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.Result;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class WebAuthActivity extends BaseCompatActivity implements QrCodeResultListener {

    @BindView(R.id.barcode_content)
    public FrameLayout barcodeContent;
    
    @BindView(R.id.flash)
    public FloatingActionButton flash;
    
    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    /**
     * Created in onCreate and then used by every lifecycle method, so none of them may run before
     * onCreate.
     */
    public CameraFeedView cameraView;
    public QRDecoder decoder;
    /**
     * Non-null only between onResume and onPause. onResume checks for null so that it never
     * registers a second receiver.
     */
    public WebAuthenticationResultReceiver resultReceiver;
    public ProgressDialog progressDialog;
    public AlertDialog alertDialog;

    /**
     * Starts false to match the cmd_flash icon set in onCreate. Each toggleFlash call flips it and
     * swaps the icon.
     */
    public boolean flashOn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_auth);

        this.setTitle(getString(R.string.web_auth_activity_title));

        // Binding must come before setToolbar and the flash and barcodeContent calls below,
        // because those fields stay null until bound.
        ButterKnife.bind(this);

        this.setToolbar(toolbar);

        this.decoder = new QRDecoder();
        // The decoder reports results back through decodeSuccessful and decodeFailed on this
        // activity.
        decoder.addListener(this);

        cameraView = new CameraFeedView(this);
        cameraView.setDecoder(this.decoder);

        // The flash button is only shown when the camera reports a light it can use as a torch.
        // Otherwise it is removed from the layout.
        if (cameraView != null && cameraView.hasFlashAsLight(this)) {
            this.flash.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_flash)
                                            .colorRes(android.R.color.white)
                                            .sizeDp(18));
        }
        else {
            this.flash.setVisibility(View.GONE);
        }

        barcodeContent.addView(cameraView);
        // FrameLayout draws later children on top, so the QrCodeView is drawn over the camera
        // feed.
        barcodeContent.addView(new QrCodeView(this));
    }

    @Override
    public void onDestroy() {
        // hideProgress only queues the dismissal on the UI thread, so the progress dialog may
        // close after super.onDestroy has run.
        this.decoder.destroy();
        this.cameraView.stopFeed();
        this.hideProgress();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        this.cameraView.stopFeed();

        // The receiver is unregistered through its own activity field and then cleared, so the
        // next onResume registers a fresh one. Broadcasts sent while paused are missed.
        if (this.resultReceiver != null) {
            BaseActivity.safelyUnregisterLocalReceiver(resultReceiver.activity, resultReceiver);
            this.resultReceiver = null;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // startCameraFeed shows an error dialog that finishes the activity if the feed cannot
        // start.
        this.startCameraFeed();

        if (this.resultReceiver == null) {
            this.resultReceiver = new WebAuthenticationResultReceiver(this);
            this.resultReceiver.register();
        }
    }

    @OnClick(R.id.flash)
    public void toggleFlash() {
        this.flashOn = !flashOn;

        // While the light is on, the icon shows flash-off, the action the next tap will take.
        if (this.flashOn) {
            this.flash.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_flash_off)
                                            .colorRes(android.R.color.white)
                                            .sizeDp(18));
        }
        else {
            this.flash.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_flash)
                                            .colorRes(android.R.color.white)
                                            .sizeDp(18));
        }

        if (this.cameraView != null) {
            cameraView.toggleFlashAsLight(this);
        }
    }

    @Override
    public void decodeSuccessful(Result result) {
        // The full decoded text is passed through unchanged as the authentication string.
        this.authenticateWebClient(result.getText());
    }

    /**
     * Failed decodes are ignored, so the feed keeps scanning.
     */
    @Override
    public void decodeFailed() { }

    public void startCameraFeed() {
        // startFeed returns false when the camera cannot be started. Cancelling the dialog and
        // pressing its button both end the activity.
        if (!cameraView.startFeed()) {
            AlertDialog.Builder builder = Utils.getAlertDialogBuilder(WebAuthActivity.this);
            builder.setTitle(R.string.barcode_error_title);
            builder.setMessage(R.string.barcode_error_message);
            builder.setCancelable(true);
            builder.setOnCancelListener(dialog -> {
                finish();
            });
            builder.setNeutralButton(R.string.barcode_error_button, (dialog, which) -> {
                finish();
            });

            builder.show();
        }
    }

    public void hideProgress() {
        // Runs on the UI thread so it can be called from the receiver or onDestroy. Clearing
        // progressDialog afterwards means a later call passes null to dismissDialog.
        BaseActivity.queueOnUiThread(() -> {
            BaseActivity.dismissDialog(progressDialog, WebAuthActivity.class.getSimpleName(), "hideProgress");
            progressDialog = null;
        });
    }
    
    public void authenticateWebClient(String authStr) {
        // The feed stops before the request is queued, so no further codes are decoded while it
        // runs. Only the retry button or onResume restarts it.
        this.cameraView.stopFeed();

        BaseActivity.queueOnUiThread(() -> {
            progressDialog = BaseActivity.showProgressDialog(this,
                    null,
                    getText(R.string.web_app_auth_activity_progress),
                    true);
        });

        // The task's result is not returned here. It arrives later as a broadcast with one of the
        // two actions the receiver filters on.
        ServerConnector.queueTask(this, new AuthenticateWebAppTask(authStr));
    }

    public void successfulAuthDialog() {
        AlertDialog.Builder builder = Utils.getAlertDialogBuilder(this);
        builder.setTitle(R.string.web_auth_success_dialog_title);
        builder.setMessage(R.string.web_auth_success_dialog_description);
        // On success, the only button closes the dialog and finishes the activity.
        builder.setPositiveButton(R.string.web_auth_success_dialog_positive, (dialog, which) -> {
            dialog.dismiss();
            alertDialog = null;
            finish();
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    public void failedAuthDialog() {
        AlertDialog.Builder builder = Utils.getAlertDialogBuilder(this);
        builder.setTitle(R.string.web_auth_failed_dialog_title);
        builder.setMessage(R.string.web_auth_failed_dialog_description);
        builder.setPositiveButton(R.string.web_auth_failed_dialog_positive, (dialog, which) -> {
            dialog.dismiss();
            alertDialog = null;
            // Retry clears the dialog reference and restarts scanning for another code.
            startCameraFeed();
        });
        // The negative button gives up and finishes the activity.
        builder.setNegativeButton(R.string.web_auth_failed_dialog_negative, (dialog, which) -> {
            dialog.dismiss();
            alertDialog = null;
            finish();
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * An inner class, so it calls hideProgress, getSystemService and the dialog methods on the
     * enclosing activity. Its activity field serves as the context for registering and
     * unregistering.
     */
    public class WebAuthenticationResultReceiver extends BroadcastReceiver {

        public WebAuthActivity activity;

        public WebAuthenticationResultReceiver(WebAuthActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The progress is hidden for any received intent, even one whose action matches
            // neither branch.
            hideProgress();

            if (intent.getAction().equals("com.britetix.android.forms.ACTION_AUTH_TASK_SUCCEEDED")) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // A 50 ms vibration confirms success before the dialog appears.
                v.vibrate(50);
                successfulAuthDialog();
            }
            else if (intent.getAction().equals("com.britetix.android.forms.ACTION_AUTH_TASK_FAILED")) {
                failedAuthDialog();
            }
        }

        public void register() {
            // The filter accepts only the two actions below, sent through LocalBroadcastManager.
            IntentFilter filter = new IntentFilter();
            filter.addCategory("com.britetix.android.forms.CATEGORY_AUTHENTICATE_WEB_APP");

            filter.addAction("com.britetix.android.forms.ACTION_AUTH_TASK_FAILED");
            filter.addAction("com.britetix.android.forms.ACTION_AUTH_TASK_SUCCEEDED");

            // Register the receiver with the activity context.
            LocalBroadcastManager.getInstance(activity).registerReceiver(this, filter);
        }
    }
}
