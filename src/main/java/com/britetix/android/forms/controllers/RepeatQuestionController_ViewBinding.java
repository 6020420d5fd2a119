/*
 * Looks up the four views of the repeat layout by id under the given root and assigns them to the
 * controller's fields, and unbind sets those fields back to null. Each lookup requires a view with
 * that id and type to exist. A binding can be cleared only once; a second unbind throws.
 */
package com.britetix.android.forms.controllers;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;
import com.mikepenz.iconics.view.IconicsImageView;

public class RepeatQuestionController_ViewBinding implements Unbinder {
  public RepeatQuestionController target;

  @UiThread
  public RepeatQuestionController_ViewBinding(RepeatQuestionController target, View source) {
    this.target = target;

    target.tableLayout = Utils.findRequiredViewAsType(source, R.id.container, "field 'tableLayout'", LinearLayout.class);
    target.addButton = Utils.findRequiredViewAsType(source, R.id.add_item, "field 'addButton'", LinearLayout.class);
    target.repeating = Utils.findRequiredViewAsType(source, R.id.repeating, "field 'repeating'", IconicsImageView.class);
    target.addItemText = Utils.findRequiredViewAsType(source, R.id.add_item_text, "field 'addItemText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RepeatQuestionController target = this.target;
    // Clearing target marks the binding as spent, so a repeated unbind is caught here instead of
    // nulling the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tableLayout = null;
    target.addButton = null;
    target.repeating = null;
    target.addItemText = null;
  }
}
