/*
 * Connects each view field of a SuperSelectView to the child with the matching id under a source
 * view, and sets them all back to null on unbind. The one-argument constructor binds against the
 * target itself. Only one unbind is allowed.
 */
package com.britetix.android.forms.presentation.views;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;

public class SuperSelectView_ViewBinding implements Unbinder {
  public SuperSelectView target;

  @UiThread
  public SuperSelectView_ViewBinding(SuperSelectView target) {
    this(target, target);
  }

  @UiThread
  public SuperSelectView_ViewBinding(SuperSelectView target, View source) {
    this.target = target;

    target.hint = Utils.findRequiredViewAsType(source, R.id.hint, "field 'hint'", TextView.class);
    // The input is bound as a plain TextView, so a layout may use any TextView subtype here.
    target.input = Utils.findRequiredViewAsType(source, R.id.input, "field 'input'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.underbar = Utils.findRequiredView(source, R.id.underbar, "field 'underbar'");
    target.errorText = Utils.findRequiredViewAsType(source, R.id.error_text, "field 'errorText'", TextView.class);
    target.clear = Utils.findRequiredView(source, R.id.clear, "field 'clear'");
    // The clickable row must be a LinearLayout, or the lookup fails with a message naming the
    // field.
    target.clickableLayout = Utils.findRequiredViewAsType(source, R.id.select_clickable_layout, "field 'clickableLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SuperSelectView target = this.target;
    // Clearing target first makes any later unbind call throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.hint = null;
    target.input = null;
    target.description = null;
    target.underbar = null;
    target.errorText = null;
    target.clear = null;
    target.clickableLayout = null;
  }
}
