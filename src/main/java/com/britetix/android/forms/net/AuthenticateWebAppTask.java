/*
 * Sends a scanned QR code value to the server's authenticate_web_client device endpoint as an XML
 * POST and announces the outcome. run marks the task started, builds the payload and posts it. The
 * response callback calls processServerResponse, which marks the task succeeded or failed and
 * sends a local broadcast with the matching action and this task's category. The qrCode field is
 * set by the constructor or by restoreFromIntent, and writeToIntent copies it back out, so the
 * task can be carried in an Intent.
 */
package com.britetix.android.forms.net;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.britetix.android.forms.FormsLog;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * <p>Server task that asks the server to authenticate a web client. The web client is
 * identified by the value of a QR code that was scanned on this device.</p>
 */
public class AuthenticateWebAppTask extends ServerTask {

    /**
     * Broadcast actions sent once the server has answered; receivers can match them together with
     * the category below.
     */
    public static final String ACTION_AUTH_TASK_SUCCEEDED = "com.britetix.android.forms.ACTION_AUTH_TASK_SUCCEEDED";
    public static final String ACTION_AUTH_TASK_FAILED = "com.britetix.android.forms.ACTION_AUTH_TASK_FAILED";

    public static final String CATEGORY_AUTHENTICATE_WEB_APP = "com.britetix.android.forms.CATEGORY_AUTHENTICATE_WEB_APP";

    /**
     * Intent extra key under which writeToIntent stores the QR code and restoreFromIntent reads it
     * back.
     */
    public static final String EXTRA_QR_CODE = "com.britetix.android.forms.EXTRA_QR_CODE";

    @Override
    public String getCategory() {
        return CATEGORY_AUTHENTICATE_WEB_APP;
    }

    /**
     * Raw scanned value, placed unchanged as the text of the barcodeValue element.
     */
    public String qrCode;

    public AuthenticateWebAppTask() {
    }

    public AuthenticateWebAppTask(final String contents) {

        qrCode = contents;
    }

    /**
     * Builds a one-element body: for a code of ABC, the root authenticate_web_client holds a
     * barcodeValue element whose single text node is ABC.
     */
    public final Document buildPayload() throws ParserConfigurationException {

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        Node root = document.createElement("authenticate_web_client");
        document.appendChild(root);

        Node barcodeValue = document.createElement("barcodeValue");
        barcodeValue.appendChild(document.createTextNode(qrCode));
        root.appendChild(barcodeValue);

        return document;
    }

    public final void processServerResponse(final ServerConnector serverConnector, final ServerResponse response) {

        // Only status 200 counts as success; any other code, even another 2xx such as 204, is
        // logged and reported as a failure.
        if (response.statusCode == 200) {
            succeeded(serverConnector);

            Intent authTaskSuccessIntent = new Intent(ACTION_AUTH_TASK_SUCCEEDED);
            authTaskSuccessIntent.addCategory(CATEGORY_AUTHENTICATE_WEB_APP);
            LocalBroadcastManager.getInstance(serverConnector).sendBroadcast(authTaskSuccessIntent);
        } else {
            FormsLog.logWarning(AuthenticateWebAppTask.class.getName(), "processServerResponse", "Unexpected web client authentication response: " + response.getStatusLine());
            failed(serverConnector);

            Intent authTaskFailureIntent = new Intent(ACTION_AUTH_TASK_FAILED);
            authTaskFailureIntent.addCategory(CATEGORY_AUTHENTICATE_WEB_APP);
            LocalBroadcastManager.getInstance(serverConnector).sendBroadcast(authTaskFailureIntent);
        }
    }

    @Override
    public void restoreFromIntent(@NonNull final Intent data) {
        super.restoreFromIntent(data);
        qrCode = data.getStringExtra(EXTRA_QR_CODE);
    }

    @Override
    public void run(final ServerConnector serverConnector) {

        try {
            started(serverConnector);
            // The payload is built before the request is made, so a parser configuration error
            // reaches the generic catch below; the callback ignores the entity and leaves the
            // success decision to processServerResponse.
            ServerConnection.httpPost(ServerConnection.deviceUri().appendPath("authenticate_web_client").build().toString(), buildPayload(),
                    (response, entity) -> processServerResponse(serverConnector, response), false, serverConnector);

        } catch (IOException e) {
            // Network errors use the failed overload without a cause, while every other exception
            // below is passed along.
            failed(serverConnector);
        } catch (Exception e) {
            failed(serverConnector, e);
        }
    }

    /**
     * Must stay in step with restoreFromIntent, which reads the same extra key written here.
     */
    @Override
    public void writeToIntent(@NonNull final Intent data) {
        super.writeToIntent(data);
        data.putExtra(EXTRA_QR_CODE, qrCode);
    }
}
