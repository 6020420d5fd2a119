/*
 * Click listener for a permission-rationale dialog that keeps a Dexter permission token and
 * resumes the permission request on every click, whichever button was pressed.
 */
package com.britetix.android.forms.presentation.util;

import android.content.DialogInterface;

import com.karumi.dexter.PermissionToken;

public final class PermissionsRequestRationaleListener implements DialogInterface.OnClickListener {
    private final PermissionToken token;

    public PermissionsRequestRationaleListener(PermissionToken token) {
        this.token = token;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.token.continuePermissionRequest();
    }
}
