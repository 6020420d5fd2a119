package com.britetix.android.forms.presentation.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.britetix.android.forms.ApplicationState;
import com.britetix.android.forms.Diagnostics;
import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.LaunchArguments;
import com.britetix.android.forms.R;
import com.britetix.android.forms.net.RegisterGCMTask;
import com.britetix.android.forms.net.ReportEventTask;
import com.britetix.android.forms.net.ServerConnector;
import com.britetix.android.forms.presentation.util.ActivityCompatUtil;
import com.britetix.android.forms.presentation.views.ApplicationStateDialog;
import com.britetix.android.forms.presentation.views.ApplicationStateDialogListener;
import com.britetix.android.forms.presentation.views.CancelAssignmentDialog;
import com.britetix.android.forms.util.LabelUtils;

import jonathanfinerty.once.Once;

/**
 * The base Activity of the app. It determines the application state
 * and launches the appropriate Activity.
 *
 * <b>intent extras:</b>
 * <ol>
 * <li>Launch URI with the dmforms scheme</li>
 * <li>INTENT_EXTRA_EXIT_APP</li>
 * </ol>
 *
 */
public class BaseActivity extends AppCompatActivity implements ApplicationStateDialogListener {
    /**
     * An intent extra that causes the BaseActivity to immediately finish.
     */
    public static final String INTENT_EXTRA_EXIT_APP = "com.britetix.android.forms.presentation.activities.BaseActivity.exitApp";

    /**
     * Set on the first resume. Any later resume finishes this activity unless onNewIntent or
     * settingsActivityStarted clears it first.
     */
    public boolean closeOnResume;
    public Intent launchIntent;
    public CancelAssignmentDialog cancelAssignmentDialog;

    /**
     * @return the progress dialog if successful; else null
     */
    public static ProgressDialog showProgressDialog(Context context, CharSequence title, CharSequence message, Boolean indeterminate) {

        ProgressDialog dialog = null;

        try {
            dialog = ProgressDialog.show(context, title, message, indeterminate);
        } catch (Exception e) {
            // perhaps the context is invalid
        }

        return dialog;
    }


    /**
     * @return the progress dialog if successful; else null
     */
    public static ProgressDialog showProgressDialog(Context context, CharSequence title, CharSequence message, Boolean indeterminate, Boolean cancelable) {

        ProgressDialog dialog = null;

        try {
            dialog = ProgressDialog.show(context, title, message, indeterminate, cancelable);
        } catch (Exception e) {
            // perhaps the context is invalid
        }

        return dialog;
    }


    /**
     * Shows the dialog unless either it is null
     * or it throws an exception.
     *
     * @param dialog can be null
     * @param method must not be null
     */
    public static void showDialog(@Nullable Dialog dialog, @NonNull String className, @NonNull String method) {

        if (dialog == null) {
            return;
        }

        try {
            dialog.show();

        } catch (Exception e) {
            FormsLog.logErrorLocally(className, method, e);
        }
    }


    /**
     * Dismisses the dialog unless either it is null,
     * is not showing or it throws an exception.
     *
     * @param dialog can be null
     * @param method must not be null
     */
    public static void dismissDialog(@Nullable Dialog dialog, @NonNull String className, @NonNull String method) {

        // A dialog that is not showing is left alone, and a failing dismiss is only logged.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            }
            catch (Exception e) {
                FormsLog.logErrorLocally(className, method, e);
            }
        }
    }


    /**
     * Queues the runnable on the UI thread. Ensures that exceptions are reported.
     *
     * @param runnable must not be null
     */
    public static void queueOnUiThread(@NonNull final Runnable runnable) {

        // The main looper is used, so the runnable runs on the UI thread whichever thread calls
        // this. Its exceptions are reported instead of escaping into the looper.
        Handler mainActivityHandler = new Handler(Looper.getMainLooper());
        mainActivityHandler.post(() -> {
            try {
                runnable.run();
            }
            catch (Exception e) {
                FormsApplication.logUncaughtException("BaseActivity", "queueOnUiThread", e, true);
            }
        });
    }


    /**
     * Unregisters the broadcast receiver, if not null.
     * Catches exceptions thrown by the local broadcast
     * manager when the receiver is not registered.
     *
     * @param receiver can be null
     */
    public static void safelyUnregisterLocalReceiver(Context context, BroadcastReceiver receiver) {

        if (receiver == null) return;

        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (Throwable e) {
            FormsLog.logErrorLocally("BaseActivity", "safelyUnregisterLocalReceiver", e);
        }
    }


    /**
     * Initializes the activity.
     *
     * @param savedInstanceState the Android-supplied saved layout application state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate so that it applies to everything inflated
        // afterwards.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

            // Exit the app if recognized extra flag
        Intent startingIntent = getIntent();
        final boolean shouldFinish = startingIntent != null && startingIntent.getBooleanExtra(INTENT_EXTRA_EXIT_APP, false);
        // The exit extra ends the activity before any content is set or server tasks are queued.
        if (shouldFinish) {
            ActivityCompatUtil.reportFullyDrawn(this);
            finish();
            return;
        }

        setTitle(R.string.app_name);
        setContentView(R.layout.base_activity);
        ActivityCompatUtil.reportFullyDrawn(this);

        // These tasks are queued on every creation that does not exit at once.
        ReportEventTask reportEventTask = new ReportEventTask();
        ServerConnector.queueTask(this, reportEventTask);
        RegisterGCMTask gcmTask = new RegisterGCMTask();
        ServerConnector.queueTask(this, gcmTask);
        FormsApplication.setUserInformationInFabric();
    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        if (cancelAssignmentDialog != null) {
            cancelAssignmentDialog.unregister();
        }
    }


    /**
     * Launch the appropriate activity.
     */
    @Override
    public void onResume() {

        super.onResume();

        // Coming back to this activity after it has started another one closes it, so going back
        // from the started activity leaves the app.
        if (closeOnResume) {
            finish();
            return;
        }
        closeOnResume = true;

        // The launch intent is either a new intent from onNewIntent()
        // or the base intent if that method did not give us a new intent.
        Intent launchIntent = this.launchIntent;
        if (launchIntent == null)
            launchIntent = getIntent();

        LaunchArguments launchArguments = null;

        if (launchIntent != null) {
            //First parse launch arguments and clean up intent before starting new activity
            String launchUrlScheme = launchIntent.getScheme();

            // Only the dmforms scheme is parsed, in any letter case. Other schemes are logged and
            // ignored. An intent with no scheme is not logged.
            if (!TextUtils.isEmpty(launchUrlScheme)) {
                if (!"dmforms".equalsIgnoreCase(launchUrlScheme)) {
                    FormsLog.logWarning("BaseActivity", "parseLaunchArguments", "unrecognized launch URL scheme '" + launchUrlScheme + "'");
                } else {
                    Uri launchUri = launchIntent.getData();
                    if (launchUri == null) {
                        FormsLog.logWarning("BaseActivity", "parseLaunchArguments", "null 'dmforms://' launch URI");
                    } else {
                        launchArguments = LaunchArguments.parse(launchUri);
                    }
                }
            }
        }

        final ApplicationState state = FormsApplication.getState();

        switch (state) {

            case NO_STATE:
                ApplicationStateDialog.showNoState(this, this);
                break;

            case NOT_ASSIGNED:
            case SIGNING_UP:
            case REQUEST_ASSIGNMENT:
            case ASSIGNMENT_PENDING:
                // For these states, only the activity for the current label is started. Only a
                // REQUEST_ASSIGNMENT launch command passes its options on.
                LabelUtils.runOnlyWithWhiteLabel(() -> startActivity(new Intent(BaseActivity.this, AssignmentRequestActivity.class)));
                final LaunchArguments finalLaunchArguments = launchArguments;
                LabelUtils.runOnlyWithOriginalLabel(() -> {
                    Intent i = new Intent(BaseActivity.this, UnassignedActivity.class);
                    if (finalLaunchArguments != null && finalLaunchArguments.getCommand() == LaunchArguments.Command.REQUEST_ASSIGNMENT) {
                        finalLaunchArguments.addOptionsToIntent(i);
                    }
                    startActivity(i);
                });
                break;

            case ASSIGNED:
                // If we just signed up, show the new-account tutorial first.
                if (FormsApplication.didSignUpJustOccur()) {
                    startActivity(new Intent(BaseActivity.this, NewAccountTutorialActivity.class));

                } else {
                    Intent i = new Intent(BaseActivity.this, MainActivity.class);
                    // Only an OPEN_FORM launch command passes its options to MainActivity.
                    if (launchArguments != null && launchArguments.getCommand() == LaunchArguments.Command.OPEN_FORM) {
                        launchArguments.addOptionsToIntent(i);
                    }
                    startActivity(i);
                }
                break;

            case CANCEL_ASSIGNMENT: {
                // No activity is started in this state. The dialog is kept so that onDestroy can
                // unregister it.
                cancelAssignmentDialog = new CancelAssignmentDialog(this);
                // Reset the Once framework state
                Once.clearAll();
                break;
            }

            case CONFLICT:
                ApplicationStateDialog.showConflict(this, this);
                break;

            // An unknown state is logged and reported to the application rather than thrown.
            default:
                final String message = "unrecognized application state: " + state.name();
                FormsLog.logError(this, "BaseActivity", "startActivityFromState", "" + message);
                FormsApplication.stateIsUnrecognized();
                break;
        }

        // Runs on every resume that is not cut short by closeOnResume.
        Diagnostics.submitToServer(this);
    }


    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Stored so that getIntent returns this intent from now on.
        setIntent(intent);

        if (intent != null) {
            if (intent.getBooleanExtra(INTENT_EXTRA_EXIT_APP, false))  {
                finish();
                return;
            }
        }

        // We have a new intent, so it is handled on the next resume.
        closeOnResume = false;
        launchIntent = intent;
    }


    @Override
    public void settingsActivityStarted() {

        // Keeps this activity open, so the return from settings runs the routing again.
        closeOnResume = false;
    }


    @Override
    public void stateChangeSucceeded() {
    }


    @Override
    public void stateChangeFailed() {
    }


}
