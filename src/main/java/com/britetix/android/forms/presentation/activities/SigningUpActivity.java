/*
 * Keeps the user on a progress screen while a sign-up request and then an assignment check run as
 * queued server tasks, and reacts to their results through local broadcasts. onCreate fills the
 * email and organization fields from FormsApplication and starts the sign-up. SendReceiver sends
 * success on to the assignment check and sends each failure kind to an error or retry dialog;
 * UpdateReceiver acts only on a failed check. Every request dismisses the current dialog, shows a
 * new progress dialog, registers a fresh receiver and then queues its task, and retry buttons
 * repeat that sequence. The shared state is the single dialog field and the two pending-receiver
 * fields.
 */
package com.britetix.android.forms.presentation.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.ApplicationState;
import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.R;
import com.britetix.android.forms.net.CheckAssignmentTask;
import com.britetix.android.forms.net.RequestSignUpTask;
import com.britetix.android.forms.net.ServerConnector;
import com.britetix.android.forms.util.Utils;

/**
 * An activity displaying a sign up status message
 */
public class SigningUpActivity extends Activity {
    /**
     * A class handling a BroadcastReceiver receiving for sending a sign-up request
     */
    public class SendReceiver extends BroadcastReceiver {
        /**
         * Used both to call back into the activity and to unregister this receiver.
         */
        public SigningUpActivity activity;

        public SendReceiver(SigningUpActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A start notice is not a result, so the receiver returns and stays registered for the
            // terminal broadcast.
            if ("com.britetix.android.forms.ACTION_TASK_STARTED".equals(action)) {
                return;
            }

            // Unregistering before dispatch means each receiver handles exactly one result; a
            // retry registers a new receiver, so an old one cannot fire a second time.
            BaseActivity.safelyUnregisterLocalReceiver(activity, this);

            if ("com.britetix.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
                activity.signUpSucceeded();
            } else if ("com.britetix.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_INVALID".equals(action)
                    || "com.britetix.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT".equals(action)) {
                // Invalid and too-short addresses both lead to the same bad-email dialog.
                activity.signUpFailedWithBadEmail();
            } else if ("com.britetix.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TAKEN".equals(action)) {
                activity.signUpFailedWithEmailTaken();
            } else if ("com.britetix.android.forms.ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING".equals(action)) {
                activity.signUpFailedWithMissingOrg();
            } else {
                // The filter admits only the listed actions, so once every specific failure is
                // handled the only one left should be the generic failure.
                Utils.assertTrue("com.britetix.android.forms.ACTION_TASK_FAILED".equals(action));
                activity.signUpFailed();
            }
        }
    }

    /**
     * A class handling a BroadcastReceiver receiving the result of an assignment check
     */
    public class UpdateReceiver extends BroadcastReceiver {
        public SigningUpActivity activity;

        public UpdateReceiver(SigningUpActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Same one-shot pattern as SendReceiver: ignore the start notice, then unregister on
            // the first result.
            if ("com.britetix.android.forms.ACTION_TASK_STARTED".equals(action)) {
                return;
            }

            BaseActivity.safelyUnregisterLocalReceiver(activity, this);

            if ("com.britetix.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
                // nothing to do on success
            } else {
                // The filter in sendAssignmentCheck admits just three actions, so anything past
                // STARTED and SUCCEEDED is expected to be FAILED.
                Utils.assertTrue("com.britetix.android.forms.ACTION_TASK_FAILED".equals(action));

                activity.assignmentCheckFailed();
            }
        }
    }

    @BindView(R.id.email) public EditText emailText;
    @BindView(R.id.organization_name) public EditText orgNameText;

    /**
     * The one dialog currently shown, or null; each send method replaces it after dismissing the
     * old one.
     */
    public ProgressDialog dialog;

    /**
     * The latest receivers are kept so onDestroy can unregister one that is still waiting for a
     * result.
     */
    private SendReceiver pendingSendReceiver;
    private UpdateReceiver pendingUpdateReceiver;

    /**
     * Called when an assignment check fails
     */
    public void assignmentCheckFailed() {
        dismissDialogIfVisible();

        AlertDialog.Builder alertDialogBuilder = Utils.getAlertDialogBuilder(this);

        alertDialogBuilder.setTitle(R.string.signing_up_failed_title);
        alertDialogBuilder.setMessage(R.string.signing_up_failed_message);
        // Retry repeats only the assignment check, because sign-up has already succeeded by this
        // point.
        alertDialogBuilder.setPositiveButton(
                R.string.signing_up_failed_retry,
                (dialogInterface, i) -> sendAssignmentCheck());
        // Abandoning here shuts the application down, whereas abandoning a failed sign-up resets
        // the state and finishes only this activity.
        alertDialogBuilder.setNegativeButton(
                R.string.signing_up_failed_abandon,
                (dialogInterface, i) -> FormsApplication.shutdown());
        // Skips showing the alert once the activity is finishing, since its window may be going
        // away.
        if (!isFinishing()) {
            alertDialogBuilder.show();
        }
    }

    /**
     * Dismisses the dialog if necessary
     */
    public final void dismissDialogIfVisible() {
        BaseActivity.dismissDialog(dialog, "SigningUpActivity", "dismissDialogIfVisible");

        // Nulling the field keeps later dismiss calls and onDestroy from acting on a dialog that
        // is already closed.
        dialog = null;
    }

    /**
     * Fails with an error dialog, given an appropriate message
     * and title.  Confirming the dialog resets the application state
     * to not assigned and finishes this activity.
     */
    public final void failWithErrorDialog(@StringRes int title, @StringRes int message) {
        dismissDialogIfVisible();

        AlertDialog.Builder alertDialogBuilder = Utils.getAlertDialogBuilder(this);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        // These errors offer no retry; confirming marks the application not assigned and closes
        // this screen.
        alertDialogBuilder.setPositiveButton(R.string.signing_up_error_button, (dialogInterface, i) -> {
            FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);

            finish();});
        if (!isFinishing()) {
            alertDialogBuilder.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.signing_up_activity_title);

        setContentView(R.layout.signing_up);
        // The bound fields stay null until this call, so it must come before the setText calls
        // below.
        ButterKnife.bind(this);

        emailText.setText(FormsApplication.getEmailAddress());
        orgNameText.setText(FormsApplication.getOrgName());

        // Every creation of the activity sends a new sign-up request.
        sendSignUpRequest();
    }

    @Override
    public void onDestroy() {
        BaseActivity.dismissDialog(dialog, "SigningUpActivity", "onDestroy");
        // Unregisters receivers still waiting, so a late result cannot call back into a destroyed
        // activity.
        BaseActivity.safelyUnregisterLocalReceiver(this, pendingSendReceiver);
        BaseActivity.safelyUnregisterLocalReceiver(this, pendingUpdateReceiver);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        //no backing out of displaying the signing-up dialog
    }

    @Override
    public void onPause() {
        // The dialog is dismissed on pause so it does not outlive the visible activity.
        BaseActivity.dismissDialog(dialog, "SigningUpActivity", "onDestroy");

        super.onPause();
    }

    /**
     * Sends an assignment check request and registers a listener
     * to be notified of its completion
     */
    public final void sendAssignmentCheck() {
        dismissDialogIfVisible();
        dialog = BaseActivity.showProgressDialog(
                this,
                "",
                getText(R.string.signing_up_check_progress_message),
                true,
                false);

        // The receiver is stored in the field as well as the local, so onDestroy can reach it.
        UpdateReceiver updateReceiver = pendingUpdateReceiver = new UpdateReceiver(this);

        IntentFilter filter = new IntentFilter();
        filter.addCategory("com.britetix.android.forms.CATEGORY_ASSIGNMENT_CHECK");
        filter.addAction("com.britetix.android.forms.ACTION_TASK_STARTED");
        filter.addAction("com.britetix.android.forms.ACTION_TASK_SUCCEEDED");
        filter.addAction("com.britetix.android.forms.ACTION_TASK_FAILED");

        // The receiver is registered before the task is queued, so it is in place before the task
        // can report.
        LocalBroadcastManager.getInstance(updateReceiver.activity).registerReceiver(updateReceiver, filter);

        // The task's outcome comes back as one of the filtered broadcasts, not as a return value.
        ServerConnector.queueTask(this, new CheckAssignmentTask());
    }

    /**
     * Sends a sign-up request and registers a listener (of class {@link SigningUpActivity.SendReceiver SendReceiver})
     * to be notified of its completion
     */
    public final void sendSignUpRequest() {
        dismissDialogIfVisible();
        dialog = BaseActivity.showProgressDialog(
                this,
                "",
                getText(R.string.signing_up_sign_up_progress_message),
                true,
                false);

        SendReceiver sendReceiver = pendingSendReceiver = new SendReceiver(this);

        IntentFilter filter = new IntentFilter();
        filter.addCategory("com.britetix.android.forms.CATEGORY_REQUEST_SIGN_UP");
        filter.addAction("com.britetix.android.forms.ACTION_TASK_STARTED");
        filter.addAction("com.britetix.android.forms.ACTION_TASK_SUCCEEDED");
        filter.addAction("com.britetix.android.forms.ACTION_TASK_FAILED");
        filter.addAction("com.britetix.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_INVALID");
        filter.addAction("com.britetix.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TAKEN");
        filter.addAction("com.britetix.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT");
        // Each action listed here has its own branch in SendReceiver.onReceive.
        filter.addAction("com.britetix.android.forms.ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING");

        LocalBroadcastManager.getInstance(sendReceiver.activity).registerReceiver(sendReceiver, filter);

        ServerConnector.queueTask(this, new RequestSignUpTask());
    }

    /**
     * Called when a sign-up (precursor to assignment) request fails
     */
    public void signUpFailed() {
        dismissDialogIfVisible();

        AlertDialog.Builder alertDialogBuilder = Utils.getAlertDialogBuilder(this);

        alertDialogBuilder.setTitle(R.string.signing_up_failed_title);
        alertDialogBuilder.setMessage(R.string.signing_up_failed_message);

        // Retry repeats the whole send sequence, with a new progress dialog and a new receiver.
        alertDialogBuilder.setPositiveButton(
                R.string.signing_up_failed_retry,
                (dialogInterface, i) -> sendSignUpRequest());

        alertDialogBuilder.setNegativeButton(
                R.string.signing_up_failed_abandon,
                (dialogInterface, i) -> {
                    FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);

                    finish();});

        if (!isFinishing()) {
            alertDialogBuilder.show();
        }
    }

    /**
     * Called when a sign-up request fails because an email address is invalid
     */
    public void signUpFailedWithBadEmail() {
        // Bad-email failures get a one-button dialog that resets the state and finishes.
        failWithErrorDialog(R.string.signing_up_bad_email_title, R.string.signing_up_bad_email_message);
    }

    /**
     * Called when a sign-up request fails because an email address is taken
     */
    public void signUpFailedWithEmailTaken() {
        failWithErrorDialog(R.string.signing_up_email_taken_title, R.string.signing_up_email_taken_message);
    }

    /**
     * Called when a sign-up request fails because organization name is missing
     */
    public void signUpFailedWithMissingOrg() {
        failWithErrorDialog(R.string.signing_up_org_missing_title, R.string.signing_up_org_missing_message);
    }

    /**
     * Called when a sign-up request succeeds.  The application walks immediately
     * into an assignment check.
     */
    public void signUpSucceeded() {
        // Replaces the sign-up progress dialog with the assignment-check one; sendAssignmentCheck
        // dismisses again, which does nothing because the field is now null.
        dismissDialogIfVisible();

        sendAssignmentCheck();
    }
}
