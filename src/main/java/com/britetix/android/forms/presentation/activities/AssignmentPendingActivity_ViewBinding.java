/*
 * Connects the pending screen's six annotated view fields to views found by id in a root view, and
 * nulls them again on unbind. ButterKnife's findRequiredViewAsType throws if an id is missing or
 * the view has another type, so a layout change that drops one of these ids fails at bind time.
 */
package com.britetix.android.forms.presentation.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;

public class AssignmentPendingActivity_ViewBinding implements Unbinder {
  public AssignmentPendingActivity target;

  @UiThread
  public AssignmentPendingActivity_ViewBinding(AssignmentPendingActivity target) {
    // Uses the window's decor view as the root, so the content view must already be set before
    // binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AssignmentPendingActivity_ViewBinding(AssignmentPendingActivity target, View source) {
    this.target = target;

    target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", ImageView.class);
    target.info = Utils.findRequiredViewAsType(source, R.id.info, "field 'info'", TextView.class);
    target.infoText = Utils.findRequiredViewAsType(source, R.id.info_text, "field 'infoText'", TextView.class);
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'cancelButton'", Button.class);
    target.adminSignInButton = Utils.findRequiredViewAsType(source, R.id.update, "field 'adminSignInButton'", Button.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AssignmentPendingActivity target = this.target;
    // Unbinding is allowed only once; a second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields means the activity no longer holds these views after unbind.
    target.logo = null;
    target.info = null;
    target.infoText = null;
    target.cancelButton = null;
    target.adminSignInButton = null;
    target.toolbar = null;
  }
}
