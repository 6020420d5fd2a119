/*
 * Binds three views of a layout to a SubformQuestionController's fields on construction and clears
 * them again in unbind. Each lookup fails at once if the view is missing or has another type. A
 * binding can be unbound only once.
 */
package com.britetix.android.forms.controllers;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.views.FormProgressCircle;

public class SubformQuestionController_ViewBinding implements Unbinder {
  public SubformQuestionController target;

  @UiThread
  public SubformQuestionController_ViewBinding(SubformQuestionController target, View source) {
    this.target = target;

    target.preview = Utils.findRequiredViewAsType(source, R.id.preview, "field 'preview'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", FormProgressCircle.class);
    target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SubformQuestionController target = this.target;
    // A second unbind finds target already null and throws, rather than silently clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.preview = null;
    target.progressBar = null;
    target.layout = null;
  }
}
