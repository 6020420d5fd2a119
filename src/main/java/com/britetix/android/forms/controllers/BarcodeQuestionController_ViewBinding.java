/*
 * Binds and releases the superEditText field of a BarcodeQuestionController. The constructor looks
 * up R.id.super_edit_text in the inflated view and assigns it to the target; unbind clears the
 * field and drops the target.
 */
package com.britetix.android.forms.controllers;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.views.IconEditText;

public class BarcodeQuestionController_ViewBinding implements Unbinder {
  public BarcodeQuestionController target;

  @UiThread
  public BarcodeQuestionController_ViewBinding(BarcodeQuestionController target, View source) {
    this.target = target;

    target.superEditText = Utils.findRequiredViewAsType(source, R.id.super_edit_text, "field 'superEditText'", IconEditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BarcodeQuestionController target = this.target;
    // A second unbind throws, because the target was cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.superEditText = null;
  }
}
