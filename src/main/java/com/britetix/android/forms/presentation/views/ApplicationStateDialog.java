/*
 * Shows a progress dialog while a server assignment check runs, then reports the result to a
 * listener. Construction calls show at once. show displays the progress dialog, registers this
 * object as a local broadcast receiver and queues a CheckAssignmentTask. When a succeeded or
 * failed broadcast arrives, onReceive unregisters, dismisses the progress dialog and calls the
 * listener. On failure it also opens an alert offering a retry, which runs show again, or a trip
 * to settings. The context and listener are held weakly, so callbacks are skipped once either has
 * been collected.
 */
package com.britetix.android.forms.presentation.views;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.britetix.android.forms.R;
import com.britetix.android.forms.net.CheckAssignmentTask;
import com.britetix.android.forms.net.ServerConnector;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.presentation.activities.SettingsActivity;
import com.britetix.android.forms.util.Utils;

import java.lang.ref.WeakReference;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ApplicationStateDialog extends BroadcastReceiver
{
    // Held weakly so a pending broadcast does not keep the listener alive; every callback checks
    // for null before using it.
    @NonNull
    public final WeakReference<ApplicationStateDialogListener> listenerRef;
    // Weakly held context used only to build the failure alert; if it has been collected, no alert
    // appears.
    @NonNull
    public final WeakReference<Context> scopeContextRef;
    // Current progress dialog; replaced on each call to show, including retries, and dismissed
    // when a result broadcast arrives.
    public Dialog dialog;
    public CharSequence message;
    public int failedTitleTextId;
    public int failedMessageTextId;
    public int failedButtonTextId;

    // Resolves the progress message text once and keeps the resource ids for the failure alert. It
    // then starts the check at once, so creating an instance is enough to begin.
    public ApplicationStateDialog(final Context context,
                                  final ApplicationStateDialogListener listener,
                                  final @StringRes int messageTextId,
                                  final @StringRes int failedTitleTextId,
                                  final @StringRes int failedMessageTextId,
                                  final @StringRes int failedButtonTextId)
    {
        scopeContextRef = new WeakReference<>(context);
        listenerRef = new WeakReference<>(listener);
        message = context.getResources().getText(messageTextId);
        this.failedTitleTextId = failedTitleTextId;
        this.failedMessageTextId = failedMessageTextId;
        this.failedButtonTextId = failedButtonTextId;

        show(context);
    }

    // Preset for the conflict case. The instance is not returned; it stays reachable through its
    // receiver registration until a result arrives.
    @SuppressWarnings("WeakerAccess")
    public static void showConflict(final Context context, final ApplicationStateDialogListener listener)
    {
        new ApplicationStateDialog(context,
                                   listener,
                                   R.string.conflict_state_dialog_message,
                                   R.string.conflict_state_dialog_failed_title,
                                   R.string.conflict_state_dialog_failed_message,
                                   R.string.conflict_state_dialog_failed_button);
    }

    // Same flow as showConflict, using the no-state message texts.
    @SuppressWarnings("WeakerAccess")
    public static void showNoState(final Context context, final ApplicationStateDialogListener listener)
    {
        new ApplicationStateDialog(context,
                                   listener,
                                   R.string.no_state_dialog_message,
                                   R.string.no_state_dialog_failed_title,
                                   R.string.no_state_dialog_failed_message,
                                   R.string.no_state_dialog_failed_button);
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        final ApplicationStateDialogListener listener = listenerRef.get();

        // Only success and failure are handled; a started broadcast matches the filter but falls
        // through both branches.
        if ("com.britetix.android.forms.ACTION_TASK_SUCCEEDED".equals(action)) {
            // Unregistering before calling the listener keeps a later broadcast from delivering a
            // second result to this instance.
            BaseActivity.safelyUnregisterLocalReceiver(context, this);
            BaseActivity.dismissDialog(dialog, "ApplicationStateDialog", "onReceive");
            if (listener != null) {
                listener.stateChangeSucceeded();
            }
        } else if ("com.britetix.android.forms.ACTION_TASK_FAILED".equals(action)) {
                BaseActivity.safelyUnregisterLocalReceiver(context, this);
                BaseActivity.dismissDialog(dialog, "ApplicationStateDialog", "onReceive");
                if (listener != null) {
                    listener.stateChangeFailed();
                }
                // The listener has already been told of the failure, so the alert is extra; it is
                // shown only while the scope context still exists.
                final Context scopeContext = scopeContextRef.get();
                if (scopeContext != null) {
                    showFailedTask(scopeContext);
                }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void register(final Context context)
    {
        // Listens for the started, succeeded and failed actions of the assignment check category.
        final IntentFilter filter = new IntentFilter();
        filter.addCategory("com.britetix.android.forms.CATEGORY_ASSIGNMENT_CHECK");
        filter.addAction("com.britetix.android.forms.ACTION_TASK_STARTED");
        filter.addAction("com.britetix.android.forms.ACTION_TASK_SUCCEEDED");
        filter.addAction("com.britetix.android.forms.ACTION_TASK_FAILED");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @SuppressWarnings("WeakerAccess")
    public void show(final Context context)
    {
        // The receiver is registered before the task is queued, so a result that is sent right
        // away is not missed.
        dialog = BaseActivity.showProgressDialog(context, "", message, true);
        register(context);
        ServerConnector.queueTask(context, new CheckAssignmentTask());
    }

    @SuppressWarnings("WeakerAccess")
    public void showFailedTask(final Context context)
    {
        final AlertDialog.Builder alertDialogBuilder = Utils.getAlertDialogBuilder(context);
        alertDialogBuilder.setTitle(failedTitleTextId);
        alertDialogBuilder.setMessage(failedMessageTextId);
        // Retry reuses this instance: show creates a new progress dialog, registers again and
        // queues another check.
        alertDialogBuilder.setPositiveButton(failedButtonTextId, (dialog, which) -> ApplicationStateDialog.this.show(context));
        // Opens settings and informs the listener; no new check is queued, so the listener decides
        // what comes next.
        alertDialogBuilder.setNeutralButton(R.string.app_state_dialog_settings_button, (dialog, which) -> {
            final Intent intent = new Intent(context, SettingsActivity.class);
            context.startActivity(intent);
            final ApplicationStateDialogListener listener = listenerRef.get();
            if (listener != null) {
                listener.settingsActivityStarted();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        BaseActivity.showDialog(alertDialog, "ApplicationStateDialog", "showFailedTask");
    }
}
