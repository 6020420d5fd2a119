/*
 * Connects SignatureCaptureActivity's clear, toolbar and submit fields to views found by id, and
 * nulls them again on unbind. The target is kept so that unbind can clear those same fields, and a
 * second unbind throws.
 */
package com.britetix.android.forms.presentation.activities;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class SignatureCaptureActivity_ViewBinding implements Unbinder {
  public SignatureCaptureActivity target;

  @UiThread
  public SignatureCaptureActivity_ViewBinding(SignatureCaptureActivity target) {
    // The window's decor view is the lookup root, so the activity's content view must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SignatureCaptureActivity_ViewBinding(SignatureCaptureActivity target, View source) {
    this.target = target;

    // clear stays a plain View while the other two are cast to their widget types; a missing id
    // fails here with the field name in the message.
    target.clear = Utils.findRequiredView(source, R.id.clear, "field 'clear'");
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.submit = Utils.findRequiredViewAsType(source, R.id.submit, "field 'submit'", FloatingActionButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SignatureCaptureActivity target = this.target;
    // Clearing the target first makes each binding single-use.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.clear = null;
    target.toolbar = null;
    target.submit = null;
  }
}
