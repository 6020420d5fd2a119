/*
 * Connects the request form's four annotated fields to views found by id, and nulls them on
 * unbind. Each lookup throws if the id is missing or the view has another type.
 */
package com.britetix.android.forms.presentation.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;

public class AssignmentRequestActivity_ViewBinding implements Unbinder {
  public AssignmentRequestActivity target;

  @UiThread
  public AssignmentRequestActivity_ViewBinding(AssignmentRequestActivity target) {
    // Binds against the window's decor view, so the layout must be in place before this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AssignmentRequestActivity_ViewBinding(AssignmentRequestActivity target, View source) {
    this.target = target;

    target.operatorEditText = Utils.findRequiredViewAsType(source, R.id.name, "field 'operatorEditText'", EditText.class);
    target.orgKeyEditText = Utils.findRequiredViewAsType(source, R.id.assignment_org, "field 'orgKeyEditText'", EditText.class);
    target.submitButton = Utils.findRequiredViewAsType(source, R.id.submit, "field 'submitButton'", Button.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AssignmentRequestActivity target = this.target;
    // A second unbind throws, since the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.operatorEditText = null;
    target.orgKeyEditText = null;
    target.submitButton = null;
    target.toolbar = null;
  }
}
