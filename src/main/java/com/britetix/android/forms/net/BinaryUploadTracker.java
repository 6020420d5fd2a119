package com.britetix.android.forms.net;

import java.util.HashMap;

/**
 * <p>Tracks the upload status of binary files by identifier. The tracking distinguishes
 * between a file that has been uploaded but not confirmed and a file that has been
 * uploaded and confirmed.</p>
 */
public abstract class BinaryUploadTracker {

    public enum UploadStatus {
        NotUploaded,
        Uploaded,
        UploadConfirmed
    }

    /**
     * Shared by all callers, and every accessor below is synchronized on the class. Entries stay
     * until stopTracking removes them.
     */
    public static HashMap<String, UploadStatus> uploadsById = new HashMap<>();

    /** Returns whether or not a file associated with the given identifier has been uploaded and
     * confirmed.
     * @param uploadId The identifier for a File being tracked for upload.
     * @return Returns true if the File's upload has been confirmed.
     */
    public synchronized static boolean isUploadConfirmed(final String uploadId) {

        // An id that isn't tracked reports false.
        return uploadsById.containsKey(uploadId) && uploadsById.get(uploadId) == UploadStatus.UploadConfirmed;
    }

    /** Returns whether or not a file associated with the given identifier has been uploaded.
     * @param uploadId The identifier for a File being tracked for upload.
     * @return Returns true if the file has been uploaded.
     */
    public synchronized static boolean isUploaded(final String uploadId) {

        // Untracked ids return here, so the switch never sees the null that get() returns for
        // them.
        if (!uploadsById.containsKey(uploadId))
            return false;

        switch (uploadsById.get(uploadId)) {

            case Uploaded:
            case UploadConfirmed:
                return true;
            case NotUploaded:
                return false;
            default:
                return false;
        }
    }

    /** Stops tracking the upload status of the given file so that it becomes
     * eligible for garbage collection.
     * @param uploadId The identifier for a File being tracked for upload.
     */
    public synchronized static void stopTracking(final String uploadId) {
        uploadsById.remove(uploadId);
    }

    /** Indicates that the file with the given uploadId has been uploaded.
     * @param uploadId The identifier for a File being tracked for upload.
     */
    public synchronized static void uploadCompleted(final String uploadId) {
        // Overwrites any earlier status, so calling this after uploadVerified moves the entry back
        // to Uploaded.
        uploadsById.put(uploadId, UploadStatus.Uploaded);
    }

    /** Indicates that the upload of the file with the given uploadId has been confirmed.
     * @param uploadId The identifier for a file being tracked for upload.
     */
    public synchronized static void uploadVerified(final String uploadId) {
        // Needs no earlier uploadCompleted; an untracked id goes straight to UploadConfirmed.
        uploadsById.put(uploadId, UploadStatus.UploadConfirmed);
    }

}
