/*
 * Base class for jobs run against the server through a ServerConnector, which also serves as the
 * Context for local broadcasts. Its lifecycle hooks (started, run, succeeded and the failed
 * overloads) each send a local broadcast with a matching action and the optional category from
 * getCategory, and log how long the task took since started set startTime. A task travels through
 * an Intent only as its simple class name: writeToIntent stores it, createTaskFromIntent maps it
 * back to a new concrete subclass, and restoreFromIntent lets that subclass read any further
 * extras.
 */
package com.britetix.android.forms.net;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.britetix.android.forms.FormsLog;

import java.util.Date;

public abstract class ServerTask implements Parcelable {

    private static final String ACTION_PREFIX = "com.britetix.android.forms";

    public static final String ACTION_TASK_STARTED = ACTION_PREFIX + ".ACTION_TASK_STARTED";
    public static final String ACTION_TASK_SUCCEEDED = ACTION_PREFIX + ".ACTION_TASK_SUCCEEDED";
    public static final String ACTION_TASK_FAILED = ACTION_PREFIX + ".ACTION_TASK_FAILED";

    public Date startTime;

    /**
     * Sets startTime before anything else, so every later getRunningTime call measures from this
     * moment.
     */
    public void started(ServerConnector connector) {
        startTime = new Date();
        FormsLog.logInfo(getClass().getName(), "started");
        Intent intent = new Intent(ACTION_TASK_STARTED);
        if (getCategory() != null) {
            intent.addCategory(getCategory());
        }
        LocalBroadcastManager.getInstance(connector).sendBroadcast(intent);
    }

    /**
     * Does nothing here; concrete tasks supply the work by overriding it.
     */
    public void run(ServerConnector connector) {}

    /**
     * Gets a Category intent filter for broadcasts this task will make.
     *
     * @return a String filter or null
     */
    public String getCategory() {
        // Returning null leaves every broadcast from this task without a category.
        return null;
    }

    public void succeeded(ServerConnector connector) {
        FormsLog.logInfo(getClass().getName(), "succeeded" + getRunningTime());
        Intent intent = new Intent(ACTION_TASK_SUCCEEDED);
        if (getCategory() != null) {
            intent.addCategory(getCategory());
        }
        LocalBroadcastManager.getInstance(connector).sendBroadcast(intent);
    }

    /**
     * Status codes of 500 and above are only logged locally, with code, reason phrase and elapsed
     * time, for example "server error - 503: Service Unavailable - failed in 1200ms". Lower codes
     * go through logError with the connector and the exception itself.
     */
    public void failed(ServerConnector connector, ServerResponseException e) {
        // Every overload calls the plain failed first, so the failure broadcast and local log
        // happen before the overload's own logging.
        failed(connector);
        if (e.response.statusCode >= 500) {
            FormsLog.logErrorLocally(getClass().getName(), "", "server error - "
                + e.response.statusCode + ": " + e.response.reasonPhrase
                + " - failed" + getRunningTime());
        } else {
            FormsLog.logError(connector, getClass().getName(), "", e);
        }
    }

    public void failed(ServerConnector connector, Throwable tr) {
        failed(connector);
        FormsLog.logError(connector, getClass().getName(), "", tr);
    }

    public void failed(ServerConnector connector, String message) {
        failed(connector);
        FormsLog.logError(connector, getClass().getName(), "", message);
    }

    /**
     * Sends the failure broadcast, then writes a local log line with the elapsed time.
     */
    public void failed(ServerConnector connector) {
        Intent intent = new Intent(ACTION_TASK_FAILED);
        if (getCategory() != null) {
            intent.addCategory(getCategory());
        }
        LocalBroadcastManager.getInstance(connector).sendBroadcast(intent);
        FormsLog.logErrorLocally(getClass().getName(), "", "failed" + getRunningTime());
    }

    /**
     * Returns "" when started never ran; otherwise, for a start 250 ms ago, it returns " in
     * 250ms", with the leading space so callers can append it straight after a word.
     */
    public final String getRunningTime() {
        if (startTime == null) {
            return "";
        }
        long elapsedTime = new Date().getTime() - startTime.getTime();
        return " in " + elapsedTime + "ms";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, so a parcel carries no task state at all.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public ServerTask() {}

    public ServerTask(Parcel in) {}

    /**
     * Only the simple class name is stored, and it must equal one of the case labels in
     * createTaskFromIntent; renaming a subclass without updating that switch makes it impossible
     * to rebuild.
     */
    public void writeToIntent(@NonNull Intent intent) {
        intent.putExtra(IntentExtras.QUEUE_TASK, getClass().getSimpleName());
    }

    @Nullable
    public static ServerTask createTaskFromIntent(@NonNull Intent intent) {
        ServerTask task = null;
        // A missing extra or a name with no matching case leaves task null, and null is returned.
        String taskClass = intent.getStringExtra(IntentExtras.QUEUE_TASK);
        if (taskClass != null) {
            switch (taskClass) {
                case "AuthenticateWebAppTask":
                    task = new AuthenticateWebAppTask();
                    break;
                case "CancelAssignmentTask":
                    task = new CancelAssignmentTask();
                    break;
                case "CheckAssignmentTask":
                    task = new CheckAssignmentTask();
                    break;
                case "PullFormsListTask":
                    task = new PullFormsListTask();
                    break;
                case "PullFormTask":
                    task = new PullFormTask();
                    break;
                case "PullResourcesListTask":
                    task = new PullResourcesListTask();
                    break;
                case "PullResourceTask":
                    task = new PullResourceTask();
                    break;
                case "PullThemeTask":
                    task = new PullThemeTask();
                    break;
                case "RegisterGCMTask":
                    task = new RegisterGCMTask();
                    break;
                case "ReportEventTask":
                    task = new ReportEventTask();
                    break;
                case "RequestAssignmentTask":
                    task = new RequestAssignmentTask();
                    break;
                case "RequestSignUpTask":
                    task = new RequestSignUpTask();
                    break;
            }
        }

        if (task != null) {
            FormsLog.logInfo(ServerTask.class.getSimpleName(), "Created task: " + task.getClass().getName());
            // Runs on the freshly constructed task, so any state beyond the class name must be
            // read back here by the subclass.
            task.restoreFromIntent(intent);
        }
        return task;
    }

    /**
     * No-op by default; subclasses that write extra fields override it to read them.
     */
    public void restoreFromIntent(@NonNull Intent intent) {}

    /**
     * Unparcelling builds a DummyServerTask from the parcel whichever subclass was written, and
     * newArray likewise allocates DummyServerTask arrays.
     */
    public static final Parcelable.Creator<ServerTask> CREATOR = new Parcelable.Creator<ServerTask>() {
        public ServerTask createFromParcel(Parcel in) {
            return new DummyServerTask(in);
        }

        public ServerTask[] newArray(int size) {
            return new DummyServerTask[size];
        }
    };

    /**
     * Extra keys are namespaced under the same prefix as the broadcast actions.
     */
    private static class IntentExtras {

        private static final String PREFIX = ACTION_PREFIX + ".intent.extra";

        private static final String QUEUE_TASK = PREFIX + ".QUEUE_TASK";
    }
}
