/*
 * Runs a caller-supplied task only once the app holds the runtime permissions it needs: camera,
 * external storage writes, or both. Each entry point first checks the current grant state with
 * ContextCompat and runs the task at once if everything is already granted. Otherwise it hands the
 * request to Dexter. Dexter's listener runs the task on grant, logs and shows the rationale text
 * as a short toast on denial, and shows an alert dialog with that same text when Android asks for
 * a rationale. The three methods share no state and can be called in any order.
 */
package com.britetix.android.forms.presentation.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.util.Utils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.List;

/**
 * Static helpers only; nothing is kept between calls.
 */
public class PermissionsRequest {
    /**
     * Runs task once CAMERA is held. If it is already granted, the task runs synchronously on the
     * caller's thread before this method returns. Otherwise it runs later from the Dexter
     * callback, or not at all if the user denies. permissionsRationale serves as both the dialog
     * message and the denial toast text.
     */
    public static void withCameraAccess(final Activity activity,
                                        final String permissionsRationale,
                                        final Runnable task) {
        // Checking first lets the already-granted case skip the Dexter request flow entirely.
        final boolean hasPermission =
                ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            task.run();
        } else {
            Dexter.withActivity(activity)
                    .withPermission(Manifest.permission.CAMERA)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            FormsLog.logInfo("PermissionsRequest",
                                    "CAMERA permission granted by user");
                            task.run();
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            FormsLog.logWarning("PermissionsRequest", "withCameraAccess",
                                    "CAMERA permission denied by user");
                            // The toast goes through BaseActivity.queueOnUiThread rather than
                            // being shown here, because with onSameThread this callback runs on
                            // whichever thread called check.
                            BaseActivity.queueOnUiThread(
                                    () -> Toast.makeText(activity, permissionsRationale,
                                            Toast.LENGTH_SHORT).show());
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(
                                PermissionRequest permission, PermissionToken token) {
                            // Only the yes button continues to the system permission prompt.
                            // Cancelling the dialog cancels the token, so the pending request is
                            // closed out instead of left waiting.
                            Utils.getAlertDialogBuilder(activity)
                                    .setTitle("Camera Access")
                                    .setMessage(permissionsRationale)
                                    .setPositiveButton(android.R.string.yes,
                                            (dialog, which) -> token.continuePermissionRequest())
                                    .setOnCancelListener(dialog -> token.cancelPermissionRequest())
                                    .show();
                        }
                    })
                    .onSameThread()
                    .check();
        }
    }

    /**
     * Same flow as withCameraAccess, but for CAMERA and WRITE_EXTERNAL_STORAGE together, and it
     * also has an error listener.
     */
    public static void withCameraAndExternalStorageAccess(final Activity activity,
                                                          final String permissionsRationale,
                                                          final Runnable task) {
        // Both grants must already be held to skip Dexter. For example, camera granted but storage
        // not gives false, and both permissions are then passed to the request.
        final boolean hasPermission =
                ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            task.run();
        } else {
            Dexter.withActivity(activity)
                    .withPermissions(Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // One report covers both permissions, so the task runs only when every
                            // requested permission is granted; a single denial takes the toast
                            // branch.
                            if (report.areAllPermissionsGranted()) {
                                FormsLog.logInfo("PermissionsRequest",
                                        "WRITE_EXTERNAL_STORAGE permission granted by user");
                                task.run();
                            } else {
                                // Denial of either permission ends here with a warning log and the
                                // rationale toast; the task is not run.
                                FormsLog.logWarning("PermissionsRequest",
                                        "withCameraAndExternalStorageAccess",
                                        "WRITE_EXTERNAL_STORAGE and/or CAMERA permissions denied by user");
                                BaseActivity.queueOnUiThread(
                                        () -> Toast.makeText(activity, permissionsRationale,
                                                Toast.LENGTH_SHORT).show());
                            }
                        }

                        // Receives the list of permissions that need an explanation; one dialog
                        // with the shared rationale covers all of them.
                        @Override
                        public void onPermissionRationaleShouldBeShown(
                                List<PermissionRequest> permissions, PermissionToken token) {
                            // As in the single-permission case, yes continues the request and
                            // cancelling the dialog cancels it.
                            Utils.getAlertDialogBuilder(activity)
                                    .setTitle("Camera and Files Access")
                                    .setMessage(permissionsRationale)
                                    .setPositiveButton(android.R.string.yes,
                                            (dialog, which) -> token.continuePermissionRequest())
                                    .setOnCancelListener(dialog -> token.cancelPermissionRequest())
                                    .show();
                        }
                    })
                    .withErrorListener(new PermissionRequestErrorListener() {
                        @Override
                        public void onError(DexterError error) {
                            // This handler only logs, passing the activity to FormsLog.logError;
                            // it neither runs the task nor shows the toast.
                            FormsLog.logError(activity, "PermissionsRequest",
                                    "withCameraAndExternalStorageAccess",
                                    "Error requesting permissions: " + error.toString());
                        }
                    })
                    .onSameThread()
                    .check();
        }
    }

    /**
     * Same flow as withCameraAccess for WRITE_EXTERNAL_STORAGE alone, with "Files Access" as the
     * rationale dialog title.
     */
    public static void withExternalStorageAccess(final Activity activity,
                                                 final String permissionsRationale,
                                                 final Runnable task) {
        final boolean hasPermission =
                ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;
        // An existing grant runs the task on the caller's thread before the method returns.
        if (hasPermission) {
            task.run();
        } else {
            Dexter.withActivity(activity)
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            FormsLog.logInfo("PermissionsRequest",
                                    "WRITE_EXTERNAL_STORAGE permission granted by user");
                            // The task runs from the Dexter callback, after check has been called.
                            task.run();
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            FormsLog.logWarning("PermissionsRequest", "withExternalStorageAccess",
                                    "WRITE_EXTERNAL_STORAGE permission denied by user");
                            // As in the camera-only path, the toast is queued rather than shown
                            // directly from this callback's thread.
                            BaseActivity.queueOnUiThread(
                                    () -> Toast.makeText(activity, permissionsRationale,
                                            Toast.LENGTH_SHORT).show());
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(
                                PermissionRequest permission, PermissionToken token) {
                            // The yes button continues to the system prompt, while cancelling the
                            // dialog cancels the request through the token.
                            Utils.getAlertDialogBuilder(activity)
                                    .setTitle("Files Access")
                                    .setMessage(permissionsRationale)
                                    .setPositiveButton(android.R.string.yes,
                                            (dialog, which) -> token.continuePermissionRequest())
                                    .setOnCancelListener(dialog -> token.cancelPermissionRequest())
                                    .show();
                        }
                    })
                    .onSameThread()
                    .check();
        }
    }
}
