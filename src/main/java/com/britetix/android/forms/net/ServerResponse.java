package com.britetix.android.forms.net;

import com.britetix.android.forms.FormsLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * A ServerResponse provides information about an HTTP response.
 */
public final class ServerResponse {

    /** The response status code. */
    public int      statusCode;

    /**
     * The optional reason phrase associated with the status code.
     * May be null, if the server does not send one.
     */
    public String   reasonPhrase;

    /**
     * The value for the "Device-Magic-Error" header of the
     * response.  Note that a valid response does not necessarily
     * have this header.
     */
    public String   deviceMagicError;

    /**
     * Reading the response code performs the request. Only the first Device-Magic-Error value is
     * kept. An IOException is logged locally and then rethrown.
     */
    public ServerResponse(HttpURLConnection connection) throws IOException {
        try {
            this.statusCode = connection.getResponseCode();
            this.reasonPhrase = connection.getResponseMessage();

            List<String>    errors = connection.getHeaderFields().get("Device-Magic-Error");

            if (errors != null && !errors.isEmpty()) {
                deviceMagicError = errors.get(0);
            }

        } catch (IOException e) {
            // Log the actual exception type and message locally before rethrowing.
            FormsLog.logErrorLocally("ServerResponse", "ServerResponse", e.getClass().getName() + " : " + e.getMessage());
            throw e;
        }
    }

    /**
     * The exact complement of succeeded(), so 204 and 3xx also count as failures.
     */
    public boolean failed() {
        return !succeeded();
    }

    /**
     * For example, "404: Not Found", or just "500" when the phrase is null or blank.
     */
    public String getStatusLine() {
        String  result = Integer.toString(statusCode);

        if (reasonPhrase != null && reasonPhrase.trim().length() > 0) {
            result += ": " + reasonPhrase;
        }

        return result;
    }

    /**
     * Success is defined as a 200, 201 or 202 status code.
     */
    public boolean succeeded() {
        return statusCode == HttpURLConnection.HTTP_OK ||
               statusCode == HttpURLConnection.HTTP_ACCEPTED ||
               statusCode == HttpURLConnection.HTTP_CREATED;
    }
}
