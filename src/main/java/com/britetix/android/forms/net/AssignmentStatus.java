/*
 * Four assignment states a device can be in, with Unknown used before the server's status has been
 * read.
 */
package com.britetix.android.forms.net;

public enum AssignmentStatus {
    NotAssigned,
    AssignmentPending,
    Assigned,
    Unknown
}
