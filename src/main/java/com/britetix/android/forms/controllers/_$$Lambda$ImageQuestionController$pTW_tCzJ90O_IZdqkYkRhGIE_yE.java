package com.britetix.android.forms.controllers;

import android.content.DialogInterface;

/**
 * Click listener that does nothing. It keeps no state, so one shared INSTANCE serves every dialog.
 */
public final class _$$Lambda$ImageQuestionController$pTW_tCzJ90O_IZdqkYkRhGIE_yE implements DialogInterface.OnClickListener {
    public static final _$$Lambda$ImageQuestionController$pTW_tCzJ90O_IZdqkYkRhGIE_yE INSTANCE = new _$$Lambda$ImageQuestionController$pTW_tCzJ90O_IZdqkYkRhGIE_yE();

    private _$$Lambda$ImageQuestionController$pTW_tCzJ90O_IZdqkYkRhGIE_yE() {
    }

    /**
     * An AlertDialog button dismisses its dialog by itself, so an empty handler is enough to close
     * it.
     */
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
