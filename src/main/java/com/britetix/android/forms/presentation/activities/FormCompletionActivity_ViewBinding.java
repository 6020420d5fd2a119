/*
 * Fills FormCompletionActivity's view fields with views looked up by ID under a source view, and
 * sends clicks on the keyboard close view to the activity's hideKeyboard method. The constructor
 * resolves each required view and casts it to the field's declared type, so a missing or mistyped
 * view fails when binding rather than later. The keyboard close view is also kept in view7f090179
 * so that unbind can detach its listener after nulling every field on the target. A binding can be
 * unbound only once.
 */
package com.britetix.android.forms.presentation.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.views.FormProgressCircle;
import com.britetix.android.forms.presentation.views.StackedFormsLayout;

public class FormCompletionActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled; unbind sets it to null, and that null is how a second unbind
   * call is detected.
   */
  public FormCompletionActivity target;

  /**
   * Holds the keyboard close view so unbind can remove its click listener even though
   * target.keyboardClose is cleared first.
   */
  public View view7f090179;

  /**
   * Searches from the window's decor view, so views anywhere in the activity's content can be
   * found; the activity's layout must already be set, or the required lookups throw.
   */
  @UiThread
  public FormCompletionActivity_ViewBinding(FormCompletionActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FormCompletionActivity_ViewBinding(final FormCompletionActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the ID is not found under source or the view has the wrong type; the
    // quoted text names the field in that error.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.stackedLayout = Utils.findRequiredViewAsType(source, R.id.stacked_layout, "field 'stackedLayout'", StackedFormsLayout.class);
    target.errorImageLayout = Utils.findRequiredViewAsType(source, R.id.error_image_layout, "field 'errorImageLayout'", LinearLayout.class);
    target.saveButton = Utils.findRequiredViewAsType(source, R.id.save_button, "field 'saveButton'", Button.class);
    target.discardButton = Utils.findRequiredViewAsType(source, R.id.discard_button, "field 'discardButton'", Button.class);
    target.cancelAction = Utils.findRequiredViewAsType(source, R.id.cancel_action, "field 'cancelAction'", TextView.class);
    target.unsavedLayout = Utils.findRequiredViewAsType(source, R.id.unsaved_layout, "field 'unsavedLayout'", ScrollView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.textLayout = Utils.findRequiredViewAsType(source, R.id.text_layout, "field 'textLayout'", LinearLayout.class);
    target.optionalDescriptionEditText = Utils.findRequiredViewAsType(source, R.id.description_edit_text, "field 'optionalDescriptionEditText'", EditText.class);
    target.saveWithoutButton = Utils.findRequiredViewAsType(source, R.id.save_without_button, "field 'saveWithoutButton'", TextView.class);
    target.saveWithDescriptionButton = Utils.findRequiredViewAsType(source, R.id.save_with_description_button, "field 'saveWithDescriptionButton'", TextView.class);
    target.optionalDescriptionLayout = Utils.findRequiredViewAsType(source, R.id.optional_description_layout, "field 'optionalDescriptionLayout'", ScrollView.class);
    target.progressCircle = Utils.findRequiredViewAsType(source, R.id.progress_circle, "field 'progressCircle'", FormProgressCircle.class);
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
    target.submissionProgress = Utils.findRequiredViewAsType(source, R.id.submission_progress, "field 'submissionProgress'", FrameLayout.class);
    target.coordinator = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'coordinator'", CoordinatorLayout.class);
    // The keyboard close view is fetched untyped because it is both a field and a click target,
    // and the description names both uses in any error.
    view = Utils.findRequiredView(source, R.id.keyboard_close, "field 'keyboardClose' and method 'hideKeyboard'");
    target.keyboardClose = Utils.castView(view, R.id.keyboard_close, "field 'keyboardClose'", ImageView.class);
    view7f090179 = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a quick double tap calls
    // hideKeyboard once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Uses the final constructor parameter rather than this.target, so clicks still reach the
        // activity after unbind nulls the field; unbind removes the listener to stop that.
        target.hideKeyboard();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FormCompletionActivity target = this.target;
    // A second call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this point every bound field on the activity is null, so code running after unbind
    // must not use them.
    target.toolbar = null;
    target.stackedLayout = null;
    target.errorImageLayout = null;
    target.saveButton = null;
    target.discardButton = null;
    target.cancelAction = null;
    target.unsavedLayout = null;
    target.description = null;
    target.textLayout = null;
    target.optionalDescriptionEditText = null;
    target.saveWithoutButton = null;
    target.saveWithDescriptionButton = null;
    target.optionalDescriptionLayout = null;
    target.progressCircle = null;
    target.toolbarTitle = null;
    target.submissionProgress = null;
    target.coordinator = null;
    target.keyboardClose = null;

    // Without this, a click on the still-attached view would keep calling hideKeyboard on the
    // released activity.
    view7f090179.setOnClickListener(null);
    view7f090179 = null;
  }
}
