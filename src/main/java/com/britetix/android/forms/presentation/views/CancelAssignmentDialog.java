/*
 * Shows a progress dialog, listens for the cancel-assignment task's local broadcasts and then
 * queues that task through ServerConnector. The receiver acts only on the succeeded and failed
 * actions. On success it unregisters, dismisses the dialog and resets the activity stack. On
 * failure it unregisters, dismisses the dialog and offers an alert whose retry builds a fresh
 * instance and whose abandon hands off to FormsApplication.
 */
package com.britetix.android.forms.presentation.views;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.R;
import com.britetix.android.forms.net.CancelAssignmentTask;
import com.britetix.android.forms.net.ServerConnector;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.util.Utils;

/**
 * Shows a progress dialog, queues a cancel-assignment task and reacts to that task's local
 * broadcasts. The constructor registers this receiver, and the task's result unregisters it, so
 * a retry's new dialog is the only one that answers.
 */
public class CancelAssignmentDialog extends BroadcastReceiver {
    /**
     * Still used after it is dismissed: its context builds the failure alert and any retry
     * instance.
     */
    public Dialog cancelDialog;
    /**
     * The same context must be passed when unregistering, so it is kept for unregister().
     */
    public Context context;

    public CancelAssignmentDialog(Context context) {
        this.context = context;
        cancelDialog = BaseActivity.showProgressDialog(
                context,
                "",
                context.getResources().getText(R.string.cancel_assignment_state_dialog_message),
                true);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory("com.britetix.android.forms.CATEGORY_CANCEL_ASSIGNMENT");
        intentFilter.addAction("com.britetix.android.forms.ACTION_TASK_STARTED");
        intentFilter.addAction("com.britetix.android.forms.ACTION_TASK_SUCCEEDED");
        intentFilter.addAction("com.britetix.android.forms.ACTION_TASK_FAILED");
        // The receiver is registered before the task is queued, so it is already listening when
        // the task sends its first broadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);

        ServerConnector.queueTask(context, new CancelAssignmentTask());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // ACTION_TASK_STARTED passes the filter but matches neither branch, so it changes nothing.
        String action = intent.getAction();
        if("com.britetix.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
            // Unregistering first stops this instance from answering later broadcasts, including
            // those from a retry's task.
            unregister();
            BaseActivity.dismissDialog(cancelDialog, "CancelAssignmentDialog", "onReceive");
            FormsApplication.resetActivityStack();

        } else if("com.britetix.android.forms.ACTION_TASK_FAILED".equals(action)) {
            unregister();
            BaseActivity.dismissDialog(cancelDialog, "CancelAssignmentDialog", "onReceive");
            // Uses the dialog's context rather than the onReceive parameter, which
            // LocalBroadcastManager fills with its application context.
            AlertDialog.Builder alertDialogBuilder = Utils.getAlertDialogBuilder(cancelDialog.getContext());
            alertDialogBuilder.setTitle(R.string.cancel_assignment_state_dialog_failed_title);
            alertDialogBuilder.setMessage(R.string.cancel_assignment_state_dialog_failed_message);
            alertDialogBuilder.setPositiveButton(R.string.cancel_assignment_state_dialog_failed_retry,
                    (dialog, id) -> new CancelAssignmentDialog(cancelDialog.getContext()) );

            alertDialogBuilder.setNegativeButton(R.string.cancel_assignment_state_dialog_failed_abandon,
                    (dialog, id) -> FormsApplication.stateIsUnrecognized() );

            alertDialogBuilder.show();
        }
    }

    /**
     * Called from both result branches.
     */
    public void unregister() {
        BaseActivity.safelyUnregisterLocalReceiver(context, this);
    }
}
