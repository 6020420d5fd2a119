/*
 * Dialog click listener that holds a Dexter permission token and, when any button is clicked,
 * continues the pending permission request through that token.
 */
package com.britetix.android.forms.presentation.util;

import android.content.DialogInterface;

import com.karumi.dexter.PermissionToken;

public final class PermissionsRequestDeniedListener implements DialogInterface.OnClickListener {
    private final PermissionToken token;

    public PermissionsRequestDeniedListener(PermissionToken token) {
        this.token = token;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.token.continuePermissionRequest();
    }
}
