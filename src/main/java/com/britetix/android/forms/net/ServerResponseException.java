package com.britetix.android.forms.net;

import java.io.IOException;

/**
 * A ServerResponseException indicates an unsuccessful response
 * to a server request.  The response itself is encapsulated in
 * the ServerResponse class which is provided for the purposes
 * of error reporting.
 */
public final class ServerResponseException extends IOException {

    /** For serialization. */
    public static final long serialVersionUID = 6855814470849815585L;

    /** The server response. */
    public ServerResponse  response;

    /**
     * No message is passed on, so getMessage() returns null. Read the details from response.
     */
    public ServerResponseException(ServerResponse response) {
        this.response = response;
    }
}
