/*
 * Turns a launch URI into a checked command with its options, and copies those options onto an
 * Intent as extras. parse reads the command from the URI host, then reads that command's query
 * parameters, then checks that the required options are present. It returns null if any of these
 * steps fails. addOptionsToIntent writes only the fields that belong to the command, under the
 * public INTENT_EXTRA keys, so whatever reads the Intent must use the same keys.
 */
package com.britetix.android.forms;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.britetix.android.forms.util.Utils;

public final class LaunchArguments {

    /**
     * Extra keys written by addOptionsToIntent; a receiving component reads the options back under
     * these exact strings.
     */
    public static final String INTENT_EXTRA_OPERATOR_NAME_KEY = "com.britetix.android.forms.LaunchArguments.operatorName";
    public static final String INTENT_EXTRA_ORG_KEY_KEY = "com.britetix.android.forms.LaunchArguments.orgKey";
    public static final String INTENT_EXTRA_FORM_ID_KEY = "com.britetix.android.forms.LaunchArguments.formId";
    public static final String INTENT_EXTRA_FORM_NAMESPACE_KEY = "com.britetix.android.forms.LaunchArguments.formNamespace";

    public static enum Command {
        REQUEST_ASSIGNMENT,
        OPEN_FORM,
        UNRECOGNIZED_COMMAND;
    }

    public Command command;
    public String operatorName;
    public String orgKey;
    public Long formId;
    public String formNamespace;

    /**
     * Returns null for a null URI, an unrecognized host or missing options. For example, a URI
     * whose host is "OpenForm" and whose query is formid=42 gives OPEN_FORM with formId 42 and a
     * null formNamespace.
     */
    public static LaunchArguments parse(Uri uri) {
        if (uri == null) {
            return null;
        }

        LaunchArguments launchArguments = new LaunchArguments(parseCommand(uri));

        // Returning here means parseOptions never sees UNRECOGNIZED_COMMAND, which would otherwise
        // reach its default branch.
        if (launchArguments.command == Command.UNRECOGNIZED_COMMAND) {
            return null;
        }

        parseOptions(uri, launchArguments);

        if (!validateOptions(launchArguments)) {
            return null;
        }

        return launchArguments;
    }

    private static Command parseCommand(Uri uri) {
        final String command = uri.getHost();

        // Case-insensitive, so "RequestAssignment" and "requestassignment" both match; a null host
        // matches neither and falls through to the warning.
        if ("requestassignment".equalsIgnoreCase(command)) {
            return Command.REQUEST_ASSIGNMENT;
        }
        else if ("openform".equalsIgnoreCase(command)) {
            return Command.OPEN_FORM;
        }

        FormsLog.logWarning("LaunchArguments", "parseCommand", "unrecognized command '" + (command == null ? "<null>" : command) + "'");

        return Command.UNRECOGNIZED_COMMAND;
    }

    private static void parseOptions(Uri uri, LaunchArguments launchArguments) {
        switch (launchArguments.command) {
            case REQUEST_ASSIGNMENT:
                launchArguments.operatorName = uri.getQueryParameter("operatorname");
                launchArguments.orgKey = uri.getQueryParameter("organizationkey");
                break;
            case OPEN_FORM:
                parseFormId(uri, launchArguments);
                launchArguments.formNamespace = uri.getQueryParameter("formnamespace");
                break;
            default:
                Utils.assertError();
        }
    }

    /**
     * A missing or empty formid leaves formId null. A value that Long.valueOf rejects, such as
     * "abc" or one past the long range, is logged and also leaves formId null. Validation then
     * relies on formnamespace alone.
     */
    private static void parseFormId(Uri uri, LaunchArguments launchArguments) {
        final String formIdString = uri.getQueryParameter("formid");

        if (TextUtils.isEmpty(formIdString)) {
            return;
        }

        try {
            launchArguments.formId = Long.valueOf(formIdString);
        }
        catch (NumberFormatException e) {
            FormsLog.logWarning("LaunchArguments", "parseFormId", "form ID '" + formIdString + "' is not parsable as a long");
        }
    }

    /**
     * A request assignment needs both an operator name and an organization key. An open form needs
     * at least one of a form id or a namespace.
     */
    private static boolean validateOptions(LaunchArguments launchArguments) {
        boolean valid = false;

        switch (launchArguments.command) {
            case REQUEST_ASSIGNMENT:
                if (TextUtils.isEmpty(launchArguments.operatorName) || TextUtils.isEmpty(launchArguments.orgKey)) {
                    FormsLog.logWarning("LaunchArguments", "validateOptions", "request assignment command must provide both operator name and organization key");
                }
                else {
                    valid = true;
                }
                break;
            case OPEN_FORM:
                // Either option on its own is enough: formid=7 with no namespace passes, and so
                // does a namespace with no id.
                if (launchArguments.formId == null && TextUtils.isEmpty(launchArguments.formNamespace)) {
                    FormsLog.logWarning("LaunchArguments", "validateOptions", "open form command must provide either a form id or form namespace");
                }
                else {
                    valid = true;
                }
                break;
            default:
                FormsLog.logWarning("LaunchArguments", "validateOptions", "command is unrecognized");
                break;
        }

        return valid;
    }

    public LaunchArguments(Command command) {
        this.command = command;
    }

    /**
     * Null fields are still put as extras. formId is a Long, so it is stored as a Serializable
     * extra rather than as a primitive long. The command must not be null, because switching on a
     * null enum throws.
     */
    public void addOptionsToIntent(Intent intent) {
        switch (command) {
            case REQUEST_ASSIGNMENT:
                intent.putExtra(INTENT_EXTRA_OPERATOR_NAME_KEY, operatorName);
                intent.putExtra(INTENT_EXTRA_ORG_KEY_KEY, orgKey);
                break;
            case OPEN_FORM:
                intent.putExtra(INTENT_EXTRA_FORM_ID_KEY, formId);
                intent.putExtra(INTENT_EXTRA_FORM_NAMESPACE_KEY, formNamespace);
                break;
            default:
                break;
        }
    }

    public Command getCommand() {
        return command;
    }

}
