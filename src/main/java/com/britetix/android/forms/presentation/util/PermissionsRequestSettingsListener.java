/*
 * Dialog click listener that stores a Dexter permission token and calls continuePermissionRequest
 * on it for any button click, so the request goes on after the dialog.
 */
package com.britetix.android.forms.presentation.util;

import android.content.DialogInterface;

import com.karumi.dexter.PermissionToken;

public final class PermissionsRequestSettingsListener implements DialogInterface.OnClickListener {
    private final PermissionToken token;

    public PermissionsRequestSettingsListener(PermissionToken token) {
        this.token = token;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.token.continuePermissionRequest();
    }
}
