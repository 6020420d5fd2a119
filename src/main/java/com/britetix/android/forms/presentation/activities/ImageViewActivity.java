/*
 * Shows one image answer from the active submission full screen and lets the user clear it.
 * onCreate reads an answer path from the intent, looks the answer up in the active submission and
 * finishes if that fails. Otherwise it binds views and, on a pool thread, copies the answer into a
 * private cache file, decodes it scaled to the larger screen dimension and posts the bitmap to the
 * UI thread. A progress dialog shown by that work is dismissed through hideProgress on success,
 * copy failure, pause or destroy. While resumed, a local broadcast receiver reapplies the theme
 * background when a theme change is announced.
 */
package com.britetix.android.forms.presentation.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.data.answers.ExternalFileAnswer;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.views.ImageCapture;
import com.britetix.android.forms.util.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Displays a given image answer, that is assumed to exist as an external file, for the Forms
 * application. This activity reads the path of the answer from the intent that is used to start
 * the activity.
 */
public class ImageViewActivity extends BaseCompatActivity {
    /**
     * Callers must put the answer's path within the active submission under this key as a string
     * extra.
     */
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY = "com.britetix.android.forms.presentation.activities.ImageViewActivity.answerPath";

    /**
     * Filled from the active submission in onCreate and used by the clear action and the
     * pool-thread loader.
     */
    public ExternalFileAnswer answer;

    /**
     * Assigned and cleared only inside runnables handed to queueOnUiThread.
     */
    public ProgressDialog progressDialog;

    @BindView(R.id.toolbar) public Toolbar toolbar;

    @BindView(R.id.clear) public View clear;

    public ThemeChangeReceiver themeReceiver;

    public View      containerView;
    public ImageView imageView;

    /**
     * The clear view is hidden for read-only answers, so a user tap only reaches this for editable
     * ones.
     */
    @OnClick(R.id.clear)
    public void clearAnswer() {
        answer.clearAnswer();
        finish();
    }

    /**
     * Callable from any thread, including the loader in onCreate, because both the dismissal and
     * the reset to null are queued onto the UI thread.
     */
    public final void hideProgress() {
        BaseActivity.queueOnUiThread(() -> {
            BaseActivity.dismissDialog(progressDialog, "ImageViewActivity", "hideProgress");
            progressDialog = null;
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extract the answer we want to show. Our caller must provide the
        // path of the answer in the active submission as a string extra.

        boolean success = true;
        Intent intent = getIntent();
        String answerPathToShow = intent.getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);
        if (answerPathToShow == null) {
            FormsLog.logError(this, "ImageViewActivity", "parseIntentData", "missing answer path");
            success = false;
        } else {
            Submission activeSubmission = FormStore.getInstance().getActiveSubmission();
            if (activeSubmission == null) {
                FormsLog.logError(this, "ImageViewActivity", "parseIntentData", "no active submission");
                success = false;
            } else {
                try {
                    // The cast sits inside the try, so an answer of another type is logged like a
                    // lookup error and ends the activity.
                    answer = (ExternalFileAnswer) activeSubmission.getAnswer(answerPathToShow);
                } catch (Exception exception) {
                    FormsLog.logError(this, "ImageViewActivity", "parseIntentData", exception);
                    success = false;
                }
            }
        }

        // Returning before setContentView means none of the view setup below runs for a bad
        // request.
        if (success == false) {
            finish();
            return;
        }

        Utils.assertTrue(answer != null);
        setTitle(answer.getTitle());
        setContentView(R.layout.image_view_activity);

        // Binding has to follow setContentView so the toolbar and clear views exist.
        ButterKnife.bind(this);

        setToolbar(toolbar);

        if (answer.isReadonly()) {
            clear.setVisibility(View.GONE);
        }

        // updateTheme, called from onResume, uses containerView, so it must be set here first.
        containerView = findViewById(R.id.ImageViewActivityContainerView);
        imageView = findViewById(R.id.ImageViewActivityImageView);

        FormsApplication.runInThreadPool(() -> {
            // The dialog is created through the UI queue because this code runs on a pool thread.
            Runnable command = () -> progressDialog = BaseActivity.showProgressDialog(ImageViewActivity.this, null, getText(R.string.image_view_activity_progress), true);
            BaseActivity.queueOnUiThread(command);

            // Make sure the file exists.

            File outputFile = getFileStreamPath("ImageViewActivityCachedImage.jpg");
            try {
                // The same file name is used for every image, so each viewing reuses one cache
                // file in app-private storage.
                outputFile.createNewFile();
                outputFile.deleteOnExit();
                answer.copyAnswer(outputFile);
            } catch (IOException e) {
                // On copy failure the dialog is dismissed and the activity finished, both through
                // the UI queue since this is not the UI thread.
                FormsLog.logError(this, ImageViewActivity.class.getName(), "loadImage", e);
                hideProgress();
                BaseActivity.queueOnUiThread(() -> ImageViewActivity.this.finish());
                return;
            }

            // Determine the size to scale the image to.

            String filePath = outputFile.getAbsolutePath();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Taking the larger dimension lets the image fill either orientation; a 1080 by 2340
            // screen gives a target of 2340.
            int targetMaxDimension = Math.max(metrics.heightPixels, metrics.widthPixels);

            // Decoding stays on the pool thread; only the finished bitmap is handed to the UI
            // thread.
            final Bitmap bitmap = ImageCapture.decodeBitmapToSize(filePath, targetMaxDimension);
            BaseActivity.queueOnUiThread(() -> imageView.setImageBitmap(bitmap));

            hideProgress();
        });
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog from outliving its window if the activity is destroyed
        // while the image is still loading.
        hideProgress();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The receiver exists only between resume and pause, so theme broadcasts are handled only
        // while the activity is in the foreground.
        if (themeReceiver != null) {
            BaseActivity.safelyUnregisterLocalReceiver(themeReceiver.activity, themeReceiver);
            themeReceiver = null;
        }

        hideProgress();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (themeReceiver == null) {
            themeReceiver = new ThemeChangeReceiver(this);
            themeReceiver.register();
        }

        // Reapplying on every resume picks up theme changes broadcast while paused, when no
        // receiver was registered.
        updateTheme();
    }

    public void updateTheme() {
        Theme.configureBackground(this, containerView);
    }

    /**
     * Holds an explicit activity reference, used both to update the theme and as the context for
     * unregistering.
     */
    public class ThemeChangeReceiver extends BroadcastReceiver {
        public ImageViewActivity activity;
        public ThemeChangeReceiver(ImageViewActivity activity) {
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
            // Registered with the local broadcast manager, so only broadcasts sent inside this
            // app's process reach it.
            LocalBroadcastManager.getInstance(activity).registerReceiver(this, filter);
        }
    }
}
