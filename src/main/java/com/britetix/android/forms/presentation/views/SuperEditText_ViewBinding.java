/*
 * Connects each view field of a SuperEditText to the child with the matching id under a source
 * view, and sets those fields back to null on unbind. The one-argument constructor uses the target
 * itself as the source.
 */
package com.britetix.android.forms.presentation.views;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;

public class SuperEditText_ViewBinding implements Unbinder {
  public SuperEditText target;

  @UiThread
  public SuperEditText_ViewBinding(SuperEditText target) {
    this(target, target);
  }

  @UiThread
  public SuperEditText_ViewBinding(SuperEditText target, View source) {
    this.target = target;

    // Each lookup fails, with a message naming the field, when the id is absent or the view has
    // the wrong type.
    target.hint = Utils.findRequiredViewAsType(source, R.id.hint, "field 'hint'", TextView.class);
    target.input = Utils.findRequiredViewAsType(source, R.id.input, "field 'input'", EditText.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.underbar = Utils.findRequiredView(source, R.id.underbar, "field 'underbar'");
    target.errorText = Utils.findRequiredViewAsType(source, R.id.error_text, "field 'errorText'", TextView.class);
    target.clear = Utils.findRequiredView(source, R.id.clear, "field 'clear'");
    target.boxedLayout = Utils.findRequiredView(source, R.id.boxed_text_layout, "field 'boxedLayout'");
  }

  @Override
  @CallSuper
  public void unbind() {
    SuperEditText target = this.target;
    // The target is cleared before the fields, so a second unbind throws instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.hint = null;
    target.input = null;
    target.description = null;
    target.underbar = null;
    target.errorText = null;
    target.clear = null;
    target.boxedLayout = null;
  }
}
