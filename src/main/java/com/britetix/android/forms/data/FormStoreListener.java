/*
 * Callback interface for changes to stored forms and submissions: added, removed and updated
 * forms, saved submissions and upload-queue submissions, plus a request for location permission.
 * Every method has an empty default body, so an implementation overrides only the events it needs.
 */
package com.britetix.android.forms.data;

import androidx.annotation.NonNull;

public interface FormStoreListener {
    default void dispatchAdded(@NonNull Form form) {
    }

    default void dispatchRemoved(@NonNull Form form) {
    }

    default void dispatchUpdated(@NonNull Form original, Form updated) {
    }

    default void formAdded(@NonNull Form form) {
    }

    default void formRemoved(@NonNull Form form) {
    }

    default void formUpdated(@NonNull Form original, @NonNull Form updated) {
    }

    default void requiresLocationPermission() {
    }

    default void savedSubmissionAdded(@NonNull Submission submission) {
    }

    default void savedSubmissionRemoved(@NonNull Submission submission) {
    }

    default void savedSubmissionUpdated(@NonNull Submission original, @NonNull Submission updated) {
    }

    default void uploadQueueSubmissionAdded(@NonNull Submission submission) {
    }

    default void uploadQueueSubmissionChanged(@NonNull Submission submission) {
    }

    default void uploadQueueSubmissionRemoved(@NonNull Submission submission) {
    }
}
