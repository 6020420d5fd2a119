/*
 * Looks up each of the fragment's bound views by id, casts it to the expected type, and assigns it
 * to the fragment's public field, so those fields are valid only between construction and unbind.
 * The save button and cancel action also get debounced click listeners that call submitForm and
 * closeView on the target. unbind nulls the target's view fields and removes both listeners. A
 * second call throws IllegalStateException because the target reference is already cleared.
 */
package com.britetix.android.forms.presentation.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.views.FormProgressCircle;

public class FormProgressFragment_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind, which also uses it as the marker that bindings were already released.
   */
  public FormProgressFragment target;

  /**
   * Kept so unbind can remove the click listener after the fragment's own field has been nulled.
   */
  public View saveButtonView;

  public View cancelActionView;

  @UiThread
  public FormProgressFragment_ViewBinding(final FormProgressFragment target, View source) {
    this.target = target;

    // A missing view or one of the wrong type fails with an exception whose message names the
    // field.
    target.submitText = Utils.findRequiredViewAsType(source, R.id.submit_text, "field 'submitText'", TextView.class);
    target.formProgressContainer = Utils.findRequiredViewAsType(source, R.id.form_progress_container, "field 'formProgressContainer'", RelativeLayout.class);
    target.completionAmount = Utils.findRequiredViewAsType(source, R.id.completion_amount, "field 'completionAmount'", TextView.class);
    View view;
    // One lookup serves both the field and the click binding, so the error message names both.
    view = Utils.findRequiredView(source, R.id.submit_progress_save_button, "field 'saveButton' and method 'submitForm'");
    target.saveButton = Utils.castView(view, R.id.submit_progress_save_button, "field 'saveButton'", Button.class);
    saveButtonView = view;
    // Rapid repeated taps are debounced, so a double tap does not reach submitForm twice in a row.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.submitForm();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_action, "field 'cancelAction' and method 'closeView'");
    target.cancelAction = Utils.castView(view, R.id.cancel_action, "field 'cancelAction'", TextView.class);
    cancelActionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.closeView();
      }
    });
    target.progressViewCircle = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'progressViewCircle'", FormProgressCircle.class);
    target.unsavedLayout = Utils.findRequiredViewAsType(source, R.id.unsaved_layout, "field 'unsavedLayout'", ScrollView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FormProgressFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so any repeated call hits the guard above.
    this.target = null;

    target.submitText = null;
    target.formProgressContainer = null;
    target.completionAmount = null;
    target.saveButton = null;
    target.cancelAction = null;
    target.progressViewCircle = null;
    target.unsavedLayout = null;

    // Removing the listeners drops their captured reference to the fragment.
    saveButtonView.setOnClickListener(null);
    saveButtonView = null;
    cancelActionView.setOnClickListener(null);
    cancelActionView = null;
  }
}
