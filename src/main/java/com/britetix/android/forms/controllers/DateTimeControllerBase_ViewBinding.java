/*
 * Binds the superEditText field of a DateTimeControllerBase to the R.id.super_edit_text view of an
 * inflated layout, and clears that field again on unbind.
 */
package com.britetix.android.forms.controllers;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.views.IconEditText;

public class DateTimeControllerBase_ViewBinding implements Unbinder {
  public DateTimeControllerBase target;

  @UiThread
  public DateTimeControllerBase_ViewBinding(DateTimeControllerBase target, View source) {
    this.target = target;

    // A required binding, so a layout without this view, or with a view of another type, fails
    // here.
    target.superEditText = Utils.findRequiredViewAsType(source, R.id.super_edit_text, "field 'superEditText'", IconEditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DateTimeControllerBase target = this.target;
    // A second unbind throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.superEditText = null;
  }
}
