/*
 * A stateless dialog click listener that ignores every click, for buttons that need a listener but
 * no action.
 */
package com.britetix.android.forms.presentation.adapters;

import android.content.DialogInterface;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * One shared instance serves every caller, since the listener holds no state.
     */
    public static final NoOpDialogClickListener INSTANCE = new NoOpDialogClickListener();

    private NoOpDialogClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
