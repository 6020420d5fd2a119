/*
 * Copies the super_edit_text view into TextQuestionControllerBase.superEditText on construction,
 * failing if it is absent or of the wrong type, and nulls that field on unbind.
 */
package com.britetix.android.forms.controllers;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.views.SuperEditText;

public class TextQuestionControllerBase_ViewBinding implements Unbinder {
    public TextQuestionControllerBase target;

    @UiThread
    public TextQuestionControllerBase_ViewBinding(TextQuestionControllerBase target, View source) {
        this.target = target;

        target.superEditText = Utils.findRequiredViewAsType(source, R.id.super_edit_text, "field 'superEditText'", SuperEditText.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TextQuestionControllerBase target = this.target;
        // The target is cleared before the field, so a repeated unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.superEditText = null;
    }
}
