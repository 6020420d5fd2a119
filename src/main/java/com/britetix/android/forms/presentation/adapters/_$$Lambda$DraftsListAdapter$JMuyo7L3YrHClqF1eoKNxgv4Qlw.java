package com.britetix.android.forms.presentation.adapters;

import android.content.DialogInterface;

/**
 * Dialog click listener whose onClick does nothing. Since it holds no state, the single INSTANCE
 * serves every use.
 */
public final /* synthetic */ class _$$Lambda$DraftsListAdapter$JMuyo7L3YrHClqF1eoKNxgv4Qlw implements DialogInterface.OnClickListener {
    public static final /* synthetic */ _$$Lambda$DraftsListAdapter$JMuyo7L3YrHClqF1eoKNxgv4Qlw INSTANCE = new _$$Lambda$DraftsListAdapter$JMuyo7L3YrHClqF1eoKNxgv4Qlw();

    private /* synthetic */ _$$Lambda$DraftsListAdapter$JMuyo7L3YrHClqF1eoKNxgv4Qlw() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
