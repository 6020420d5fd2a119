/*
 * Binds and releases the booleanControl field of a BooleanQuestionController. The constructor
 * looks up R.id.boolean_control in the inflated view and assigns it to the target; unbind clears
 * the field and drops the target.
 */
package com.britetix.android.forms.controllers;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.views.BooleanControl;

public class BooleanQuestionController_ViewBinding implements Unbinder {
  public BooleanQuestionController target;

  @UiThread
  public BooleanQuestionController_ViewBinding(BooleanQuestionController target, View source) {
    this.target = target;

    target.booleanControl = Utils.findRequiredViewAsType(source, R.id.boolean_control, "field 'booleanControl'", BooleanControl.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BooleanQuestionController target = this.target;
    // Calling unbind a second time throws, because the first call cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.booleanControl = null;
  }
}
