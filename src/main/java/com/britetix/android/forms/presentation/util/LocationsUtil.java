/*
 * Requests fine and coarse location permission through Dexter and, once all are granted, starts
 * Locator with the requesting activity. The activity is parked in the static context field between
 * runLocator and the check result, then cleared. An explanatory dialog is shown at most once per
 * app install, tracked by Once under a single key shared by the denial path and the rationale
 * path, so whichever shows it first suppresses the other.
 */
package com.britetix.android.forms.presentation.util;

import android.Manifest;
import android.app.Activity;

import com.britetix.android.forms.Locator;
import com.britetix.android.forms.R;
import com.britetix.android.forms.util.Utils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.List;

import jonathanfinerty.once.Once;

public class LocationsUtil {

    /**
     * Holds the last activity passed to runLocator until its check's result arrives; the grant
     * callback starts Locator with it.
     */
    public static Activity context;

    public static void runLocator(final Activity activity) {
        /*
         * Check location permission.  When granted, start location capture.  Otherwise show a
         * one-time dialog explaining why location access is needed.
         */
        context = activity;
        Dexter.withActivity(activity)
                .withPermissions(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        // Denied, fully or in part: no capture starts. The informational dialog
                        // appears only if neither path has shown it yet this install, and its OK
                        // button just closes it.
                        if (!multiplePermissionsReport.areAllPermissionsGranted()) {
                            if (!Once.beenDone(Once.THIS_APP_INSTALL, "DEVICE_MAGIC_LOCATION_RATIONALE")) {
                                Utils.getAlertDialogBuilder(activity)
                                        .setTitle("Location Access")
                                        .setMessage("Forms needs to access your location to answer " +
                                                "questions that include location information.")
                                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                            //Do nothing
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                                Once.markDone("DEVICE_MAGIC_LOCATION_RATIONALE");
                            }
                        } else {
                            // context may have been replaced by a later runLocator call or cleared
                            // by an earlier callback, so it is rechecked before starting.
                            if(context != null) {
                                Locator.start(context);
                            }
                        }
                        // Cleared on every outcome, so the static field does not keep the activity
                        // after the check resolves.
                        context = null;
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        // The first time, the app explains before the system prompt: Yes continues
                        // the request, and cancelling the dialog cancels it. Later times continue
                        // straight away without a dialog.
                        if (!Once.beenDone(Once.THIS_APP_INSTALL, "DEVICE_MAGIC_LOCATION_RATIONALE")) {
                            IconicsDrawable drawable = new IconicsDrawable(activity, CommunityMaterial.Icon.cmd_crosshairs_gps)
                                    .colorRes(R.color.color_primary)
                                    .sizeDp(20);
                            Utils.getAlertDialogBuilder(activity)
                                    .setTitle("Location Access")
                                    .setMessage("Forms needs to access your location to answer " +
                                            "questions that include location information.")
                                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                        permissionToken.continuePermissionRequest();
                                    })
                                    .setOnCancelListener(dialog -> permissionToken.cancelPermissionRequest())
                                    .setIcon(drawable)
                                    .show();
                            // Marked here as well, so the denial branch in onPermissionsChecked
                            // will not show its own dialog afterwards.
                            Once.markDone("DEVICE_MAGIC_LOCATION_RATIONALE");
                        } else {
                            permissionToken.continuePermissionRequest();
                        }
                    }
                }).check();
    }
}
