/*
 * Binds BooleanControl's six view fields to the views with matching ids inside a source view, and
 * clears them again on unbind. Lookups use ButterKnife's required-view helpers, which fail if a
 * view is missing or has the wrong type. The single-argument constructor uses the control itself
 * as the source.
 */
package com.britetix.android.forms.presentation.views;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;

public class BooleanControl_ViewBinding implements Unbinder {
  public BooleanControl target;

  @UiThread
  public BooleanControl_ViewBinding(BooleanControl target) {
    this(target, target);
  }

  @UiThread
  public BooleanControl_ViewBinding(BooleanControl target, View source) {
    this.target = target;

    target.booleanYesText = Utils.findRequiredViewAsType(source, R.id.boolean_yes_text, "field 'booleanYesText'", TextView.class);
    target.booleanYesCircle = Utils.findRequiredView(source, R.id.boolean_yes_circle, "field 'booleanYesCircle'");
    target.booleanYesLayout = Utils.findRequiredViewAsType(source, R.id.boolean_yes_layout, "field 'booleanYesLayout'", RelativeLayout.class);
    target.booleanNoText = Utils.findRequiredViewAsType(source, R.id.boolean_no_text, "field 'booleanNoText'", TextView.class);
    target.booleanNoCircle = Utils.findRequiredView(source, R.id.boolean_no_circle, "field 'booleanNoCircle'");
    target.booleanNoLayout = Utils.findRequiredViewAsType(source, R.id.boolean_no_layout, "field 'booleanNoLayout'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BooleanControl target = this.target;
    // Unbinding twice throws; the target reference is cleared before the fields so this binding
    // cannot be reused.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.booleanYesText = null;
    target.booleanYesCircle = null;
    target.booleanYesLayout = null;
    target.booleanNoText = null;
    target.booleanNoCircle = null;
    target.booleanNoLayout = null;
  }
}
