package com.britetix.android.forms.controllers;

import android.content.DialogInterface;

/**
 * Stateless click listener that does nothing, shared through INSTANCE.
 */
public final class _$$Lambda$RepeatQuestionController$CeywxrCO9O140XZONjh9Pssos7g implements DialogInterface.OnClickListener {
    public static final _$$Lambda$RepeatQuestionController$CeywxrCO9O140XZONjh9Pssos7g INSTANCE = new _$$Lambda$RepeatQuestionController$CeywxrCO9O140XZONjh9Pssos7g();

    private _$$Lambda$RepeatQuestionController$CeywxrCO9O140XZONjh9Pssos7g() {
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
