/*
 * Fills RepeatQuestionActivity's bound fields from views under a root view and routes clicks on
 * the keyboard-close view to hideKeyboard. The constructor finds each view by id and fails if one
 * is missing or has the wrong type. unbind nulls those fields and removes the click listener. It
 * may run only once per binding.
 */
package com.britetix.android.forms.presentation.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class RepeatQuestionActivity_ViewBinding implements Unbinder {
  public RepeatQuestionActivity target;
  /**
   * Keeps the keyboard-close view so unbind can detach its listener after the field itself is
   * nulled.
   */
  public View view7f090179;

  @UiThread
  public RepeatQuestionActivity_ViewBinding(RepeatQuestionActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RepeatQuestionActivity_ViewBinding(final RepeatQuestionActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.doneButton = Utils.findRequiredViewAsType(source, R.id.submit, "field 'doneButton'", FloatingActionButton.class);
    // One lookup serves both the field and the click handler, and the message names both.
    View view = Utils.findRequiredView(source, R.id.keyboard_close, "field 'keyboardClose' and method 'hideKeyboard'");
    target.keyboardClose = Utils.castView(view, R.id.keyboard_close, "field 'keyboardClose'", ImageView.class);
    view7f090179 = view;
    // The debouncing listener ignores further clicks until a reset it queues on the main thread
    // has run after the first click.
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View clickedView) {
        target.hideKeyboard();
      }
    });
    target.footerLogo = Utils.findRequiredViewAsType(source, 2131296572, "field 'footerLogo'", ImageView.class);
    target.questionsContainerLayout = Utils.findRequiredViewAsType(source, R.id.RepeatQuestionsView, "field 'questionsContainerLayout'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RepeatQuestionActivity target = this.target;
    // A second unbind throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.doneButton = null;
    target.keyboardClose = null;
    target.footerLogo = null;
    target.questionsContainerLayout = null;

    // Removing the listener drops the view's reference to the activity through the anonymous
    // handler.
    view7f090179.setOnClickListener(null);
    view7f090179 = null;
  }
}
