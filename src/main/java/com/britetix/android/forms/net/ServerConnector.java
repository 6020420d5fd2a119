/*
 * Runs ServerTask objects in the background on JobIntentService. queueTask writes a task into an
 * Intent and enqueues it, and onHandleWork rebuilds the task from that Intent and runs it with the
 * service as its connector.
 */
package com.britetix.android.forms.net;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import com.britetix.android.forms.FormsLog;

@Deprecated
public class ServerConnector extends JobIntentService {

    /**
     * Returns false for a null task, or when enqueueing throws; that error is logged rather than
     * rethrown.
     */
    public static boolean queueTask(@NonNull Context context, @Nullable ServerTask task) {
        boolean success = false;

        if (task == null) {
            return success;
        }

        FormsLog.logInfo("ServerConnector", "Enqueuing task: " + task.getClass().getName());

        Intent  intent = new Intent(context, ServerConnector.class);

        task.writeToIntent(intent);

        try {
            // JobIntentService expects one fixed job ID for all work sent to a given service
            // class, so every task uses 1000.
            JobIntentService.enqueueWork(context, ServerConnector.class, 1000, intent);
            success = true;
        } catch (Exception e) {
            FormsLog.logError(context, "ServerConnector", "enqueueWork", e);
        }

        return success;
    }

    public static void reset(@NonNull Context context) {
        Intent  intent = new Intent(context, ServerConnector.class);

        context.stopService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A running task is interrupted when the system stops the work.
        setInterruptIfStopped(true);
        FormsLog.logInfo("ServerConnector", "service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FormsLog.logInfo("ServerConnector", "service destroyed");
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        ServerTask  task;

        task = ServerTask.createTaskFromIntent(intent);
        if (task != null) {
            try {
                task.run(this);
            } catch (Exception e) {
                // Exceptions that escape run go to the task's own failed handler instead of
                // reaching the service.
                task.failed(this, e);
            }
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        // Return false so the stopped work is not rescheduled.
        return false;
    }
}
