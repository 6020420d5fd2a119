package com.britetix.android.forms.presentation.adapters;

import android.content.DialogInterface;

/**
 * Dialog click listener whose onClick does nothing. Since it holds no state, the single INSTANCE
 * serves every use.
 */
public final /* synthetic */ class _$$Lambda$DraftsListAdapter$v8CzcxFbwnqga5Y4hOTzJaTq66A implements DialogInterface.OnClickListener {
    public static final /* synthetic */ _$$Lambda$DraftsListAdapter$v8CzcxFbwnqga5Y4hOTzJaTq66A INSTANCE = new _$$Lambda$DraftsListAdapter$v8CzcxFbwnqga5Y4hOTzJaTq66A();

    private /* synthetic */ _$$Lambda$DraftsListAdapter$v8CzcxFbwnqga5Y4hOTzJaTq66A() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
