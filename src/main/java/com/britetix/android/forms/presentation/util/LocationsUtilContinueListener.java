/*
 * Dialog click listener that holds a Dexter permission token and resumes the paused permission
 * request through it on any button click. The button index is ignored.
 */
package com.britetix.android.forms.presentation.util;

import android.content.DialogInterface;

import com.karumi.dexter.PermissionToken;

public final class LocationsUtilContinueListener implements DialogInterface.OnClickListener {
    private final PermissionToken token;

    public LocationsUtilContinueListener(PermissionToken token) {
        this.token = token;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.token.continuePermissionRequest();
    }
}
