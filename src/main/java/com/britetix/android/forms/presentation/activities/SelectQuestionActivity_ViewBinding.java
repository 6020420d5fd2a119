/*
 * Assigns the toolbar, clear button and done button of SelectQuestionActivity by looking them up
 * in a view tree, and unbind sets those fields back to null.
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

public class SelectQuestionActivity_ViewBinding implements Unbinder {
  public SelectQuestionActivity target;

  @UiThread
  public SelectQuestionActivity_ViewBinding(SelectQuestionActivity target) {
    // With no view given, the activity window's decor view is used as the root for every lookup.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SelectQuestionActivity_ViewBinding(SelectQuestionActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails, naming the field in its message, when the id is missing or the
    // view has the wrong type.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.clearButton = Utils.findRequiredViewAsType(source, R.id.clear_fab, "field 'clearButton'", FloatingActionButton.class);
    target.doneButton = Utils.findRequiredViewAsType(source, R.id.submit, "field 'doneButton'", FloatingActionButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectQuestionActivity target = this.target;
    // unbind may run only once per binding; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.clearButton = null;
    target.doneButton = null;
  }
}
