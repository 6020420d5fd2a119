package com.britetix.android.forms.controllers;

import android.content.DialogInterface;

/**
 * Stateless click listener that does nothing, shared through INSTANCE.
 */
public final class _$$Lambda$SketchQuestionController$72pa9dBoyk_j_cWU_aecDpZU0D4 implements DialogInterface.OnClickListener {
    public static final _$$Lambda$SketchQuestionController$72pa9dBoyk_j_cWU_aecDpZU0D4 INSTANCE = new _$$Lambda$SketchQuestionController$72pa9dBoyk_j_cWU_aecDpZU0D4();

    private _$$Lambda$SketchQuestionController$72pa9dBoyk_j_cWU_aecDpZU0D4() {
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
