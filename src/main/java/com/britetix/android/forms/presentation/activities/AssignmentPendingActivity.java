/*
 * Screen shown while an assignment request is outstanding: on creation it either sends the request
 * or checks one already sent, depending on the application state, then re-checks every 20 seconds
 * and on push broadcasts while pending. Each server task is queued through ServerConnector and
 * paired with a short-lived local receiver that filters on the task's category and its started,
 * succeeded and failed actions. The receiver ignores the started action, unregisters itself on the
 * first other action, and then calls back into the activity. Buttons are disabled while a task
 * runs and re-enabled by the receiver, and that enabled state also decides what Back does. A
 * successful send chains straight into a check.
 */
package com.britetix.android.forms.presentation.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.ApplicationState;
import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.net.CancelAssignmentTask;
import com.britetix.android.forms.net.CheckAssignmentTask;
import com.britetix.android.forms.net.RequestAssignmentTask;
import com.britetix.android.forms.net.ServerConnector;
import com.britetix.android.forms.util.LabelUtils;
import com.britetix.android.forms.util.Utils;

public class AssignmentPendingActivity extends BaseCompatActivity {

    @BindView(R.id.logo) public ImageView logo;
    @BindView(R.id.info) public TextView info;
    @BindView(R.id.info_text) public TextView infoText;
    @BindView(R.id.cancel) public Button cancelButton;
    @BindView(R.id.update) public Button adminSignInButton;
    @BindView(R.id.toolbar) public Toolbar toolbar;

    /**
     * Non-null only between onResume and onPause; the null check in onResume keeps the receiver
     * from being registered twice.
     */
    public PushNotificationReceiver pushReceiver;
    /**
     * Created in onCreate with the no-argument Handler, so it uses the looper of the thread
     * running onCreate, and the polling runnable runs there too.
     */
    public Handler pollingHandler;
    public Runnable pollingRunnable;
    /**
     * Each call to sendAssignmentRequest or updatePendingAssignment overwrites these, so onDestroy
     * reaches only the latest of each; earlier ones unregister themselves when their task
     * finishes.
     */
    private SendReceiver pendingSendReceiver;
    private UpdateReceiver pendingUpdateReceiver;

    public AssignmentPendingActivity() {
        super(R.layout.material_assignment_pending);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.assignment_pending_activity_title);

        ButterKnife.bind(this);

        setToolbar(toolbar);

        setToolbarBackButtonColorResource(R.color.colorPrimary, this);

        // Opens the sign-in page through whichever app handles a view intent; under white label
        // the button is hidden further down.
        adminSignInButton.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/users/login"));
            startActivity(intent);
        });

        cancelButton.setOnClickListener(view -> {
            // This receiver is not kept in a field, so its own completion handler is the only
            // place it gets unregistered.
            CancelReceiver cancelReceiver = new CancelReceiver(this);
            IntentFilter cancelFilter = new IntentFilter();
            cancelFilter.addCategory("com.britetix.android.forms.CATEGORY_CANCEL_ASSIGNMENT");
            cancelFilter.addAction("com.britetix.android.forms.ACTION_TASK_STARTED");
            cancelFilter.addAction("com.britetix.android.forms.ACTION_TASK_SUCCEEDED");
            cancelFilter.addAction("com.britetix.android.forms.ACTION_TASK_FAILED");
            // The receiver is registered before the task is queued, so it is already listening
            // when the task can first broadcast.
            LocalBroadcastManager.getInstance(cancelReceiver.activity).registerReceiver(cancelReceiver, cancelFilter);

            // Disabled buttons can't be clicked, so a second cancel can't be queued until the
            // receiver re-enables them.
            this.disableButtons();
            infoText.setText(R.string.assignment_pending_info_canceling);
            ServerConnector.queueTask(AssignmentPendingActivity.this, new CancelAssignmentTask());
        });

        // ASSIGNMENT_PENDING means a request already went out, so only its status is checked;
        // REQUEST_ASSIGNMENT means the form just set the state and the request still has to be
        // sent. Any other state is logged and nothing is queued, but polling below starts anyway.
        ApplicationState state = FormsApplication.getState();
        switch (state) {
            case ASSIGNMENT_PENDING:
                this.updatePendingAssignment();
                break;

            case REQUEST_ASSIGNMENT:
                this.sendAssignmentRequest();
                break;

            default:
                FormsLog.logWarning(
                        "AssignmentPendingActivity",
                        "runInitialServerTask",
                        "Unexpected app state: " + FormsApplication.getState().toString()
                );
                break;
        }

        // Re-posts itself after each run: the first run comes 20 s after onCreate, then one every
        // 20 s. Each run queues a CheckAssignmentTask and registers a fresh UpdateReceiver,
        // whatever the current state is.
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                updatePendingAssignment();

                pollingHandler.postDelayed(this, 20000 /* 20 seconds */);
            }
        };

        pollingHandler = new Handler();
        pollingHandler.postDelayed(pollingRunnable, 20000);

        // The admin sign-in button is removed from the layout only under white label.
        LabelUtils.runOnlyWithWhiteLabel(() -> {
            adminSignInButton.setVisibility(View.GONE);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the callback ends the self-reposting loop; otherwise checks would keep being
        // queued after the activity is destroyed.
        if (pollingHandler != null) {
            if (pollingRunnable != null) {
                pollingHandler.removeCallbacks(pollingRunnable);
            }
        }
        // Covers the case where the latest send or check is still running when the activity goes
        // away.
        BaseActivity.safelyUnregisterLocalReceiver(this, pendingSendReceiver);
        BaseActivity.safelyUnregisterLocalReceiver(this, pendingUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration is tied to onResume and onPause, so push-triggered checks happen only while
        // the screen is in the foreground.
        if (pushReceiver == null) {
            pushReceiver = new PushNotificationReceiver(this);
            pushReceiver.register();
        }
    }

    @Override
    public void onPause() {
        if (pushReceiver != null) {
            pushReceiver.unregister();
            pushReceiver = null;
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so Back is ignored while a task runs (buttons
        // disabled); otherwise it shuts the application down instead of returning to the request
        // form.
        if (cancelButton.isEnabled()) {
            FormsApplication.shutdown();
        }
    }

    public void pushNotificationReceived() {
        // Pushes trigger a check only in the pending state, so a push that arrives before the
        // request is sent queues nothing.
        if (FormsApplication.getState() == ApplicationState.ASSIGNMENT_PENDING) {
            this.updatePendingAssignment();
        }
    }

    /**
     * Also used by the retry button of the send-failed dialog. Besides the shared actions, the
     * filter takes the bad-org-id failure, which SendReceiver turns into its own dialog.
     */
    public final void sendAssignmentRequest() {
        SendReceiver sendReceiver = pendingSendReceiver = new SendReceiver(this);
        IntentFilter sendFilter = new IntentFilter();
        sendFilter.addCategory("com.britetix.android.forms.CATEGORY_REQUEST_ASSIGNMENT");
        sendFilter.addAction("com.britetix.android.forms.ACTION_TASK_STARTED");
        sendFilter.addAction("com.britetix.android.forms.ACTION_TASK_SUCCEEDED");
        sendFilter.addAction("com.britetix.android.forms.ACTION_TASK_FAILED");
        sendFilter.addAction("com.britetix.android.forms.ACTION_TASK_FAILED_WITH_BAD_ORG_ID");
        LocalBroadcastManager.getInstance(sendReceiver.activity).registerReceiver(sendReceiver, sendFilter);

        this.disableButtons();
        infoText.setText(R.string.assignment_pending_info_sending);
        ServerConnector.queueTask(AssignmentPendingActivity.this, new RequestAssignmentTask());
    }

    /**
     * Called from onCreate, the polling runnable, push broadcasts and SendReceiver after a
     * successful send. The info text stays on the updating message until UpdateReceiver clears it.
     */
    public void updatePendingAssignment() {
        UpdateReceiver updateReceiver = pendingUpdateReceiver = new UpdateReceiver(this);
        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addCategory("com.britetix.android.forms.CATEGORY_ASSIGNMENT_CHECK");
        updateFilter.addAction("com.britetix.android.forms.ACTION_TASK_STARTED");
        updateFilter.addAction("com.britetix.android.forms.ACTION_TASK_SUCCEEDED");
        updateFilter.addAction("com.britetix.android.forms.ACTION_TASK_FAILED");
        LocalBroadcastManager.getInstance(updateReceiver.activity).registerReceiver(updateReceiver, updateFilter);

        this.disableButtons();
        infoText.setText(R.string.assignment_pending_info_updating);
        ServerConnector.queueTask(AssignmentPendingActivity.this, new CheckAssignmentTask());
    }

    public void sendingAssignmentRequestFailed() {
        AlertDialog.Builder builder = Utils.getAlertDialogBuilder(this);

        builder.setTitle(R.string.assignment_pending_dialog_send_failed_title);
        builder.setMessage(R.string.assignment_pending_dialog_send_failed_message);
        // Retry registers a new SendReceiver and queues the request again. Abandon resets the
        // state to NOT_ASSIGNED and closes this screen.
        builder.setPositiveButton(R.string.assignment_pending_dialog_send_failed_retry, (dialog, which) -> sendAssignmentRequest());
        builder.setNegativeButton(R.string.assignment_pending_dialog_send_failed_abandon, (dialog, which) -> {
            FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);
            AssignmentPendingActivity.this.finish();
        });

        BaseActivity.showDialog(
                builder.create(),
                AssignmentPendingActivity.class.getName(),
                "sendingAssignmentRequestFailed"
        );
    }

    public void updatingPendingAssignmentFailed() {
        // A failed check only shows a toast; polling keeps running, so the next check is the
        // retry.
        Toast.makeText(
                this,
                R.string.assignment_pending_update_failed,
                Toast.LENGTH_SHORT
        ).show();
    }

    public void pendingAssignmentCancelled() {
        // The application state is not changed here before finishing.
        this.finish();
    }

    public void cancelingPendingAssignmentFailed() {
        Toast.makeText(
                this,
                R.string.assignment_pending_cancel_failed,
                Toast.LENGTH_SHORT
        ).show();
    }

    public void badOrgKeyInAssignmentRequest() {
        AlertDialog.Builder builder = Utils.getAlertDialogBuilder(this);

        builder.setTitle(R.string.assignment_pending_dialog_bad_org_key_title);
        builder.setMessage(R.string.assignment_pending_dialog_bad_org_key_message);
        // This is the dialog's only button, so a bad organization key always ends with the state
        // reset to NOT_ASSIGNED and the screen closed.
        builder.setPositiveButton(
                R.string.assignment_pending_dialog_bad_org_key_button,
                (dialog, which) -> {
                    FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);
                    AssignmentPendingActivity.this.finish();
                }
        );

        BaseActivity.showDialog(
                builder.create(),
                "AssignmentPendingActivity",
                "sendAssignmentRequest"
        );
    }

    public final void disableButtons() {
        cancelButton.setEnabled(false);
        adminSignInButton.setEnabled(false);
    }

    public void enableButtons() {
        cancelButton.setEnabled(true);
        adminSignInButton.setEnabled(true);
    }

    public void resetInfoText() {
        // Clears the status message that each task start sets.
        infoText.setText("");
    }

    /**
     * Handles the outcome of a single RequestAssignmentTask; the activity creates a new one for
     * each send.
     */
    public static class SendReceiver extends BroadcastReceiver {

        public AssignmentPendingActivity activity;

        public SendReceiver(AssignmentPendingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.britetix.android.forms.ACTION_TASK_STARTED".equals(action)) {
                // Nothing gets updated until the request completes
                return;
            }
            // Unregistering on the first non-started action makes each receiver handle exactly one
            // completion.
            BaseActivity.safelyUnregisterLocalReceiver(context, this);

            if ("com.britetix.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
                // The follow-up check owns the buttons and text from here
                activity.updatePendingAssignment();
                // The early return skips enableButtons and resetInfoText, so the disabled buttons
                // and the updating text set by the follow-up check stay in place.
                return;
            } else if ("com.britetix.android.forms.ACTION_TASK_FAILED_WITH_BAD_ORG_ID".equals(action)) {
                // The bad-org-id action is checked before the generic failure, and each gets its
                // own dialog.
                activity.badOrgKeyInAssignmentRequest();
            } else if ("com.britetix.android.forms.ACTION_TASK_FAILED".equals(action)) {
                activity.sendingAssignmentRequestFailed();
            }

            // Whatever the action, reset the activity for whatever's next
            activity.enableButtons();
            activity.resetInfoText();
        }
    }

    /**
     * Handles the outcome of one CheckAssignmentTask. Success only resets the buttons and text;
     * failure also shows a toast.
     */
    public static class UpdateReceiver extends BroadcastReceiver {

        public AssignmentPendingActivity activity;

        public UpdateReceiver(AssignmentPendingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.britetix.android.forms.ACTION_TASK_STARTED".equals(action)) {
                // Wait until request completes to take action
                return;
            }
            BaseActivity.safelyUnregisterLocalReceiver(context, this);

            if ("com.britetix.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
                // Nothing more to do on success
            } else if ("com.britetix.android.forms.ACTION_TASK_FAILED".equals(action)) {
                activity.updatingPendingAssignmentFailed();
            }

            // Whatever the action, reset the activity for whatever's next
            activity.enableButtons();
            activity.resetInfoText();
        }
    }

    /**
     * Handles the outcome of one CancelAssignmentTask. On success the activity is finishing, yet
     * buttons and text are still reset on it.
     */
    public static class CancelReceiver extends BroadcastReceiver {

        public AssignmentPendingActivity activity;

        public CancelReceiver(AssignmentPendingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.britetix.android.forms.ACTION_TASK_STARTED".equals(action)) {
                // Take no action until the task is completed
                return;
            }
            BaseActivity.safelyUnregisterLocalReceiver(context, this);

            if ("com.britetix.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
                // Only success closes the screen; on failure the user stays here with the buttons
                // enabled again.
                activity.pendingAssignmentCancelled();
            } else if ("com.britetix.android.forms.ACTION_TASK_FAILED".equals(action)) {
                activity.cancelingPendingAssignmentFailed();
            }

            // When the action is done, reset the activity for whatever's next
            activity.enableButtons();
            activity.resetInfoText();
        }
    }

    /**
     * Each of the three methods runs its body only under the original label. Under white label
     * nothing is registered, so push broadcasts never reach this screen.
     */
    public static class PushNotificationReceiver extends BroadcastReceiver {

        public AssignmentPendingActivity activity;

        public PushNotificationReceiver(AssignmentPendingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LabelUtils.runOnlyWithOriginalLabel(() -> activity.pushNotificationReceived());
        }

        public void register() {
            LabelUtils.runOnlyWithOriginalLabel(() -> {
                IntentFilter filter = new IntentFilter();
                filter.addCategory("com.britetix.android.forms.CATEGORY_PUSH_NOTIFICATION");
                filter.addAction("com.britetix.android.forms.ACTION_PUSH_RECEIVED");

                // Uses the activity as context for LocalBroadcastManager, so only broadcasts sent
                // through the same local manager with this category and action get here.
                LocalBroadcastManager.getInstance(activity).registerReceiver(this, filter);
            });
        }

        public void unregister() {
            LabelUtils.runOnlyWithOriginalLabel(() -> {
                BaseActivity.safelyUnregisterLocalReceiver(activity, this);
            });
        }
    }
}
