/*
 * Stateless dialog click listener whose onClick does nothing; the private constructor leaves
 * INSTANCE as the single shared object.
 */
package com.britetix.android.forms.controllers;

import android.content.DialogInterface;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    public static final NoOpDialogClickListener INSTANCE = new NoOpDialogClickListener();

    private NoOpDialogClickListener() {
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
