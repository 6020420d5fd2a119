/*
 * Connects a ResourceQuestionController to its inflated layout: the constructor finds the
 * file_name and paper_clip views in the source view and stores them in the controller's fields,
 * and unbind sets them back to null.
 */
package com.britetix.android.forms.controllers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;

public class ResourceQuestionController_ViewBinding implements Unbinder {
  public ResourceQuestionController target;

  @UiThread
  public ResourceQuestionController_ViewBinding(ResourceQuestionController target, View source) {
    this.target = target;

    // Each lookup fails with a message naming the field when the id is missing or the view has
    // another type.
    target.fileName = Utils.findRequiredViewAsType(source, R.id.file_name, "field 'fileName'", TextView.class);
    target.paperClip = Utils.findRequiredViewAsType(source, R.id.paper_clip, "field 'paperClip'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ResourceQuestionController target = this.target;
    // A second call to unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fileName = null;
    target.paperClip = null;
  }
}
