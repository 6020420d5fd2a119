/*
 * Dialog listener that resumes a permission request paused by the Dexter library: any button
 * press, whichever button it is, calls continuePermissionRequest on the held token.
 */
package com.britetix.android.forms.controllers;

import android.content.DialogInterface;

import com.karumi.dexter.PermissionToken;

public final class ContinuePermissionClickListener implements DialogInterface.OnClickListener {
    private final PermissionToken permissionToken;

    public ContinuePermissionClickListener(PermissionToken permissionToken) {
        this.permissionToken = permissionToken;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        this.permissionToken.continuePermissionRequest();
    }
}
