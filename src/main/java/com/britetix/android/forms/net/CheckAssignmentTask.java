/*
 * Fetches this device's assignment from the server's check_assignment endpoint and brings the
 * application state into line with it. run first clears the parsed fields. parseResponse then
 * fills assignmentStatus, operator, orgKey and orgName from the client_assignment XML, and
 * processResponse turns them into a new ApplicationState through FormsApplication.updateState.
 * Because these fields are shared, parseResponse must run after the reset and before
 * processResponse. After success, a newly reached assignment may be reported to Firebase
 * Analytics.
 */
package com.britetix.android.forms.net;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.britetix.android.forms.ApplicationState;
import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.util.LabelUtils;
import com.britetix.android.forms.util.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Task that asks the server for this device's assignment status and updates the
 * application state to match.</p>
 */
public final class CheckAssignmentTask extends ServerTask {
    public static final String CATEGORY_ASSIGNMENT_CHECK = "com.britetix.android.forms.CATEGORY_ASSIGNMENT_CHECK";

    @Override
    public String getCategory() {
        return CATEGORY_ASSIGNMENT_CHECK;
    }

    /**
     * The assignment status the server has currently put this device in to. Initialized as
     * {@link AssignmentStatus#Unknown} until the server's response is received.
     */
    public AssignmentStatus assignmentStatus;
    /**
     * Filled by parseResponse, and each may appear at most once in the response; phoneNumber is
     * only reset in run, because parseResponse does not set it.
     */
    public String operator;
    public String orgKey;
    public String orgName;
    public String phoneNumber;

    /**
     * Reads the client_assignment document into the fields. Child elements are matched ignoring
     * case, and unrecognized ones are skipped. A repeated status, operator_name, organization_key
     * or organization_name throws, and that check relies on run having reset the fields to Unknown
     * and null first.
     */
    public final void parseResponse(final Document doc) throws ServerTaskException {

        if (doc == null)
            // this event should never occur
            throw new ServerTaskException("CheckAssignmentTask.parseResponse - empty server response XML");

        Element rootElement = doc.getDocumentElement();
        // The root name is compared ignoring case, so CLIENT_ASSIGNMENT is accepted too.
        if ((rootElement == null) || !"client_assignment".equalsIgnoreCase(rootElement.getNodeName()))
            throw new ServerTaskException("CheckAssignmentTask.parseResponse - unrecognized server XML");

        NodeList nodes = rootElement.getChildNodes();
        if (nodes != null) {
            for (int i = 0; i < nodes.getLength(); ++i) {
                Node node = nodes.item(i);
                // Text and comment nodes between the elements are skipped.
                if (node.getNodeType() != Node.ELEMENT_NODE)
                    continue;

                final String nodeName = node.getNodeName();
                if ("device_identifier".equalsIgnoreCase(nodeName)) {

                    // A device_identifier that differs from this device's ID rejects the whole
                    // response; a response with no such element is not checked.
                    if (!FormsApplication.deviceId().equals(node.getTextContent()))
                        throw new ServerTaskException("CheckAssignmentTask.parseAssignmentNode - invalid device identifier");

                } else if ("status".equalsIgnoreCase(nodeName)) {

                    // Maps 1 to NotAssigned, 2 to AssignmentPending and 3 to Assigned; anything
                    // else throws, for example 4, an empty value or an untrimmed " 3".
                    final String statusId = node.getTextContent();

                    // A second status element is caught because the first one already moved the
                    // field off Unknown.
                    if (assignmentStatus != AssignmentStatus.Unknown)
                        throw new ServerTaskException("CheckAssignmentTask.parseStatusId - multiple status IDs");
                    else if ("1".equalsIgnoreCase(statusId)) {
                        assignmentStatus = AssignmentStatus.NotAssigned;
                    } else if ("2".equalsIgnoreCase(statusId)) {
                        assignmentStatus = AssignmentStatus.AssignmentPending;
                    } else if ("3".equalsIgnoreCase(statusId)) {
                        assignmentStatus = AssignmentStatus.Assigned;
                    } else
                        throw new ServerTaskException("CheckAssignmentTask.parseStatusId - unrecognized status ID:" + statusId);

                } else if ("operator_name".equalsIgnoreCase(nodeName)) {

                    // An empty operator_name is accepted here; blank values are only rejected
                    // later, in processResponse.
                    if (operator != null)
                        throw new ServerTaskException("CheckAssignmentTask.parseAssignmentNode - multiple operators");
                    else
                        operator = node.getTextContent();

                } else if ("organization_key".equalsIgnoreCase(nodeName)) {

                    if (orgKey != null)
                        throw new ServerTaskException("CheckAssignmentTask.parseAssignmentNode - multiple organization IDs");
                    else
                        orgKey = node.getTextContent();

                } else if ("organization_name".equalsIgnoreCase(nodeName)) {

                    if (orgName != null)
                        throw new ServerTaskException("CheckAssignmentTask.parseAssignmentNode - multiple organization names");
                    else
                        orgName = node.getTextContent();
                }
            }
        }
    }

    /**
     * Derives the new state from the parsed status. For NotAssigned, the states NOT_ASSIGNED,
     * SIGNING_UP and REQUEST_ASSIGNMENT are left alone and any other state becomes NOT_ASSIGNED.
     * Any other status requires a non-blank operator, orgKey and orgName. If no status element was
     * present, assignmentStatus is still Unknown and ends in an exception.
     */
    public final void processResponse() throws ServerTaskException {

        ApplicationState state = FormsApplication.getState();
        ApplicationState newState;

        if (assignmentStatus == AssignmentStatus.NotAssigned) {
            // Returning here skips both updateState and the activity stack reset.
            if (state == ApplicationState.NOT_ASSIGNED || state == ApplicationState.SIGNING_UP
                    || state == ApplicationState.REQUEST_ASSIGNMENT) {
                // the current state is kept for these states
                return;
            }
            newState = ApplicationState.NOT_ASSIGNED;

        } else {

            // if we're not unassigned, then we must receive sensible values from the server
            // for the operator name, organization ID, and organization name
            if ((operator == null) || (operator.trim().length() == 0))
                throw new ServerTaskException("CheckAssignmentTask.processResponse - missing operator in response");

            if ((orgKey == null) || (orgKey.trim().length() == 0))
                throw new ServerTaskException("CheckAssignmentTask.processResponse - missing organization ID in response");

            if ((orgName == null) || (orgName.trim().length() == 0))
                throw new ServerTaskException("CheckAssignmentTask.processResponse - missing organization name in response");

            switch (assignmentStatus) {
                case Assigned:
                    newState = ApplicationState.ASSIGNED;
                    break;

                case AssignmentPending:
                    newState = ApplicationState.ASSIGNMENT_PENDING;
                    break;

                // Reached only for Unknown, because NotAssigned is handled in the outer branch.
                default:
                    throw new ServerTaskException("CheckAssignmentTask.processResponse - missing status ID in response");
            }
        }

        // True when the device was already pending for this same organization and still is; in
        // that case the activity stack is not reset, even if updateState reports a change.
        final boolean assignmentPendingFromAssignmentPending = newState == ApplicationState.ASSIGNMENT_PENDING
            && state == ApplicationState.ASSIGNMENT_PENDING
            && TextUtils.equals(orgKey, FormsApplication.getOrgKey());

        // The response carries no email address, so the stored one is passed through unchanged,
        // read under the same lock as the update so a concurrent store is not overwritten.
        boolean stateChanged;
        synchronized (FormsApplication.class) {
            String emailAddress = FormsApplication.getEmailAddress();
            stateChanged = FormsApplication.updateState(newState, operator, emailAddress, orgKey, orgName, phoneNumber);
        }

        // reset the activity stack when the state changed, unless the device stays
        // pending assignment to the same organization
        if (stateChanged && !assignmentPendingFromAssignmentPending)
            FormsApplication.resetActivityStack();
    }

    /**
     * An exception from parseResponse, or from processResponse before updateState, leaves the
     * application state as it was and is reported through failed.
     */
    @Override
    public void run(final ServerConnector serverConnector) {

        // Captured in a local so that the analytics lambda can log through it.
        Context loggingContext = serverConnector;

        try {
            started(serverConnector);

            // the status ID defaults to "Unknown" to detect a response in which the status is
            // missing or can't be interpreted -- we proactively fail in that scenario.
            assignmentStatus = AssignmentStatus.Unknown;
            // parseResponse treats any non-null value as a duplicate, so values left over from an
            // earlier run would make it throw.
            operator = null;
            orgKey = null;
            orgName = null;
            phoneNumber = null;

            String uri = ServerConnection.deviceUri().appendPath("check_assignment").build().toString();
            Document doc = ServerConnection.httpGetDocument(uri, serverConnector);

            parseResponse(doc);

            // Captured before processResponse changes the stored state and org key; read
            // afterwards, it would be true for every device that had just been assigned.
            final boolean alreadyAssignedToOrg = FormsApplication.getState() == ApplicationState.ASSIGNED
                && TextUtils.equals(orgKey, FormsApplication.getOrgKey());

            processResponse();

            succeeded(serverConnector);

            // report the join to analytics
            if (assignmentStatus == AssignmentStatus.Assigned && !alreadyAssignedToOrg
                && FormsApplication.canInteractWithExternalServices() && !Utils.orgKeyHasServerPrefix(orgKey)) {
                // The analytics event is sent inside LabelUtils.runOnlyWithOriginalLabel, and its
                // own exceptions are logged instead of failing a task that has already succeeded.
                LabelUtils.runOnlyWithOriginalLabel(() -> {
                    try {
                        Bundle params = new Bundle();
                        params.putString("organization_key", orgKey);
                        params.putString("organization_name", orgName);
                        FirebaseAnalytics.getInstance(loggingContext).logEvent("join_organization", params);

                    } catch (Exception e) {
                        FormsLog.logError(loggingContext, CheckAssignmentTask.class.getName(), "trackSuccessfulJoin", e);
                    }
                });
            }

        } catch (IOException e) {
            // Network errors use the failed overload without a cause, while other throwables,
            // including ServerTaskException from parsing, are passed along.
            failed(serverConnector);
        } catch (Throwable tr) {
            failed(serverConnector, tr);
        }
    }
}
