/*
 * Sends an account-creation request for this device as an XML document built from the operator,
 * phone, email and organization values held by FormsApplication, and turns the server's reply into
 * task outcomes. run posts to the device's create_account endpoint without requiring success, so
 * processServerResponse sees every status. A 200, 201 or 202 moves the app to the
 * assignment-pending state, records optional analytics and reports success. A 409 records the
 * conflict and also reports success. Any other status is parsed as an XML error list, and its
 * first recognized message is broadcast locally under this task's category; a body that cannot be
 * parsed is reported as a failure.
 */
package com.britetix.android.forms.net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.britetix.android.forms.ApplicationState;
import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.util.LabelUtils;
import com.britetix.android.forms.util.Utils;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okio.Okio;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RequestSignUpTask extends ServerTask {

    /**
     * Each action is broadcast locally, with CATEGORY_REQUEST_SIGN_UP added, when the server's
     * first error message matches the code checked for it in processServerResponse; the match
     * ignores case.
     */
    public static final String ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING = "com.britetix.android.forms.ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING";
    public static final String ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT  = "com.britetix.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT";
    public static final String ACTION_TASK_FAILED_WITH_EMAIL_INVALID    = "com.britetix.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_INVALID";
    public static final String ACTION_TASK_FAILED_WITH_EMAIL_TAKEN      = "com.britetix.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TAKEN";

    /**
     * Added as a category to every failure broadcast and also returned by getCategory.
     */
    public static final String CATEGORY_REQUEST_SIGN_UP = "com.britetix.android.forms.CATEGORY_REQUEST_SIGN_UP";

    @Override
    public void run(final ServerConnector connector) {
        try {
            started(connector);
            ServerConnection.httpPost
                    (ServerConnection.deviceUri()
                         .appendPath("create_account")
                         .build().toString(),
                     buildPayload(),
                     (response, content) -> processServerResponse(connector, response, content), false, connector);
        } catch (IOException e) {
            failed(connector);
        } catch (Exception e) {
            failed(connector, e);
        }
    }

    /**
     * Produces a document of the form
     * <account><name/><phone_number/><email/><organization/><comms_consent/></account>, each
     * element holding the current FormsApplication value as text. comms_consent is left out when
     * no consent timestamp is stored.
     */
    public final Document buildPayload() throws ParserConfigurationException {
        Document  payload    = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Node      root       = payload.createElement("account");
        Element   operator;
        Date      consentTimestamp;

        payload.appendChild(root);

        operator = payload.createElement("name");
        operator.appendChild(payload.createTextNode(FormsApplication.getOperatorName()));
        root.appendChild(operator);

        operator = payload.createElement("phone_number");
        operator.appendChild(payload.createTextNode(FormsApplication.getPhoneNumber()));
        root.appendChild(operator);

        operator = payload.createElement("email");
        operator.appendChild(payload.createTextNode(FormsApplication.getEmailAddress()));
        root.appendChild(operator);

        operator = payload.createElement("organization");
        operator.appendChild(payload.createTextNode(FormsApplication.getOrgName()));
        root.appendChild(operator);

        consentTimestamp = FormsApplication.getCommsConsentTimestamp();
        if (consentTimestamp != null) {
            operator = payload.createElement("comms_consent");
            // The pattern gives local time with a numeric zone offset, so a consent taken at a UTC
            // offset of one hour ends in +0100. Locale.US keeps the digits ASCII whatever the
            // device locale.
            operator.appendChild(payload.createTextNode(new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", Locale.US).format(consentTimestamp)));
            root.appendChild(operator);
        }

        return payload;
    }

    public void processServerResponse(ServerConnector connector,
                                      ServerResponse response,
                                      InputStream content) {
        // These three cases are the same set that ServerResponse.succeeded accepts.
        switch (response.statusCode) {
            case HttpURLConnection.HTTP_ACCEPTED:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_OK:
                FormsApplication.updateState(ApplicationState.ASSIGNMENT_PENDING);
                FormsApplication.setSignUpJustCompleted();

                // Track the sign-up only when external services may be used.
                if (FormsApplication.canInteractWithExternalServices() &&
                    !Utils.orgKeyHasServerPrefix()) {
                    LabelUtils.runOnlyWithOriginalLabel(() -> {
                        try {
                            Bundle params = new Bundle();

                            params.putString("fb_registration_method", "in-app sign-up");
                            // The service itself serves as the Context for both analytics clients.
                            AppEventsLogger.newLogger(connector).logEvent("fb_mobile_complete_registration", params);

                            // Send Firebase message.
                            params = new Bundle();
                            params.putString("sign_up_email", FormsApplication.getEmailAddress());
                            params.putString("organization_name", FormsApplication.getOrgName());
                            FirebaseAnalytics.getInstance(connector).logEvent("sign_up", params);

                        } catch (Exception e) {
                            FormsLog.logError(connector, RequestSignUpTask.class.getName(), "trackSuccessfulSignUp", e);
                        }
                    });
                }

                succeeded(connector);
                break;

            case HttpURLConnection.HTTP_CONFLICT:
                // A 409 records the response's error header value and then reports success rather
                // than failure.
                FormsApplication.stateInConflictWithServer(response.deviceMagicError);
                succeeded(connector);
                break;

            default:
                // Other statuses are read as an XML error list. Any exception, including the
                // FormException thrown for an unrecognized body, becomes a failure message built
                // from the status line, for example "400: Bad Request", plus the exception's class
                // and message.
                try {
                    processServerResponse(connector, content);
                } catch (Exception e) {
                    failed(connector, "RequestSignUpTask.processResponse unparsable error: server returned '" +
                                      response.getStatusLine() + "', and parsing response payload threw " +
                                      e.getClass().getName() + ": " + e.getMessage());
                }
                break;
        }
    }

    /**
     * Parses the error body and broadcasts the action that matches the first error element's text.
     * Example: a body of <errors><error>User_Email[TAKEN]</error></errors> sends
     * ACTION_TASK_FAILED_WITH_EMAIL_TAKEN. If the root is not errors, no error element exists, or
     * the text matches none of the four codes, it throws FormException.
     */
    public final void processServerResponse(ServerConnector connector, InputStream in)
    throws ParserConfigurationException,
           SAXException,
           IOException,
           FormException {
        DocumentBuilder    builder   = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        try (InputStream stream = Okio.buffer(Okio.source(in)).inputStream()) {
            Element            response  = builder.parse(stream).getDocumentElement();

            if (response != null) {
                if ("errors".equalsIgnoreCase(response.getNodeName())) {
                    // getElementsByTagName searches all descendants, so nested error elements
                    // count too.
                    NodeList errorList = response.getElementsByTagName("error");

                    if (errorList != null && errorList.getLength() > 0) {
                        // Only the first error is used; any later one in the list is ignored.
                        String  errorMessage = errorList.item(0).getTextContent();
                        String  action       = null;

                        if ("Organization_Name[MISSING]".equalsIgnoreCase(errorMessage)) {
                            action = ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING;
                        } else if ("User_Email[TOO_SHORT]".equalsIgnoreCase(errorMessage)) {
                            action = ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT;
                        } else if ("User_Email[INVALID]".equalsIgnoreCase(errorMessage)) {
                            action = ACTION_TASK_FAILED_WITH_EMAIL_INVALID;
                        } else if ("User_Email[TAKEN]".equalsIgnoreCase(errorMessage)) {
                            action = ACTION_TASK_FAILED_WITH_EMAIL_TAKEN;
                        }

                        if (action != null) {
                            Intent  broadcast = new Intent(action);

                            broadcast.addCategory(CATEGORY_REQUEST_SIGN_UP);
                            LocalBroadcastManager.getInstance(connector).sendBroadcast(broadcast);

                            // After a broadcast, this class reports neither success nor failure
                            // for the task.
                            return;
                        }
                    }
                }
            }

            throw new FormException("Failed to parse server response for failed sign-up request");
        }
    }

    @Override
    public String getCategory() {
        return CATEGORY_REQUEST_SIGN_UP;
    }
}
