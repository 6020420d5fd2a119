/*
 * Lists eight named application states, with no extra data or behaviour.
 */
package com.britetix.android.forms;

public enum ApplicationState {
    NO_STATE,
    NOT_ASSIGNED,
    SIGNING_UP,
    REQUEST_ASSIGNMENT,
    ASSIGNMENT_PENDING,
    ASSIGNED,
    CANCEL_ASSIGNMENT,
    CONFLICT
}
