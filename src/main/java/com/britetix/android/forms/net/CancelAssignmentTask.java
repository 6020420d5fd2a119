package com.britetix.android.forms.net;

import com.britetix.android.forms.ApplicationState;
import com.britetix.android.forms.FormsApplication;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * <p>Task that cancels the assignment of the current device to an organization. This sends a
 * cancel request to the server. When the request succeeds, the application is reset to an
 * "unassigned" state.</p>
 *
 * @see CheckAssignmentTask
 */
public final class CancelAssignmentTask extends ServerTask {

    /** Intent category for this task. */
    public static final String CATEGORY_CANCEL_ASSIGNMENT = "com.britetix.android.forms.CATEGORY_CANCEL_ASSIGNMENT";

    @Override
    public String getCategory() {
        return CATEGORY_CANCEL_ASSIGNMENT;
    }

    /** Instructs the server that this device should no longer be assigned to an organization,
     * and then resets the device's state to unassigned immediately. */
    @Override
    public void run(final ServerConnector serverConnector) {

        try {
            started(serverConnector);

            // DELETE request with no body to the device's leave_organization path.
            HttpURLConnection connection = ServerConnection.createConnection(ServerConnection.deviceUri().appendPath("leave_organization").build().toString(), "DELETE", null, serverConnector);

            ServerResponse response;
            // The connection is disconnected even when reading the response throws.
            try {
                response = new ServerResponse(connection);
            } finally {
                connection.disconnect();
            }

            // Local state changes only after the server accepts. On rejection the assignment is
            // left unchanged, and the response is wrapped as the failure cause.
            if (response.succeeded()) {
                // reset our state to "unassigned" as soon as the server accepts the request
                FormsApplication.updateState(ApplicationState.NOT_ASSIGNED, null, null, null, null, null);
                succeeded(serverConnector);
            } else {
                failed(serverConnector, new ServerResponseException(response));
            }

        } catch (IOException e) {
            // the current assignment is left unchanged
            failed(serverConnector);
        } catch (Throwable tr) {
            // Any other Throwable also ends the task as failed instead of escaping run.
            failed(serverConnector, tr);
        }
    }
}
