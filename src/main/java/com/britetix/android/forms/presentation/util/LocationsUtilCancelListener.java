/*
 * Stateless dialog click listener shared through one singleton instance; its click handler does
 * nothing, whichever button was pressed.
 */
package com.britetix.android.forms.presentation.util;

import android.content.DialogInterface;

public final class LocationsUtilCancelListener implements DialogInterface.OnClickListener {
    public static final LocationsUtilCancelListener INSTANCE = new LocationsUtilCancelListener();

    private LocationsUtilCancelListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
