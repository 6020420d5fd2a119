/*
 * Finds the super_select_view and inline_select_list views in the inflated layout and assigns them
 * to a SelectQuestionController, and unbind sets both back to null. Both lookups are required, so
 * a layout missing either id fails at bind time, even though the controller shows only one of the
 * two views at a time.
 */
package com.britetix.android.forms.controllers;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.views.AutofitRecyclerView;
import com.britetix.android.forms.presentation.views.SuperSelectView;

public class SelectQuestionController_ViewBinding implements Unbinder {
  public SelectQuestionController target;

  @UiThread
  public SelectQuestionController_ViewBinding(SelectQuestionController target, View source) {
    this.target = target;

    target.superSelectView = Utils.findRequiredViewAsType(source, R.id.super_select_view, "field 'superSelectView'", SuperSelectView.class);
    target.inlineSelectList = Utils.findRequiredViewAsType(source, R.id.inline_select_list, "field 'inlineSelectList'", AutofitRecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectQuestionController target = this.target;
    // Unbinding twice throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.superSelectView = null;
    target.inlineSelectList = null;
  }
}
