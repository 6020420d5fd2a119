/*
 * ButterKnife view binding that fills FormFilterView's five annotated fields from a source view by
 * id, and nulls them again on unbind.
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

public class FormFilterView_ViewBinding implements Unbinder {
  public FormFilterView target;

  @UiThread
  public FormFilterView_ViewBinding(FormFilterView target) {
    // Uses the target itself as the root for finding views.
    this(target, target);
  }

  @UiThread
  public FormFilterView_ViewBinding(FormFilterView target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or has a different type, and names the
    // field in the message.
    target.allForms = Utils.findRequiredViewAsType(source, R.id.all_forms, "field 'allForms'", TextView.class);
    target.yourForms = Utils.findRequiredViewAsType(source, R.id.your_forms, "field 'yourForms'", TextView.class);
    target.draftForms = Utils.findRequiredViewAsType(source, R.id.draft_forms, "field 'draftForms'", TextView.class);
    target.submissionForms = Utils.findRequiredViewAsType(source, R.id.submission_forms, "field 'submissionForms'", TextView.class);
    target.formFilterView = Utils.findRequiredViewAsType(source, R.id.form_filter_view, "field 'formFilterView'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FormFilterView target = this.target;
    // A second unbind throws instead of silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The binding drops its target before clearing the fields.
    this.target = null;

    target.allForms = null;
    target.yourForms = null;
    target.draftForms = null;
    target.submissionForms = null;
    target.formFilterView = null;
  }
}
