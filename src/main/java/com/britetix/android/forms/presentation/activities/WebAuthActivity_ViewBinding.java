/*
 * Connects WebAuthActivity's toolbar, barcodeContent and flash fields to views found under a
 * source view, and routes clicks on the flash view to toggleFlash through a debouncing listener.
 * unbind reverses this: it nulls the fields and removes the listener.
 */
package com.britetix.android.forms.presentation.activities;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class WebAuthActivity_ViewBinding implements Unbinder {
  public WebAuthActivity target;

  public View view7f09013a;

  @UiThread
  public WebAuthActivity_ViewBinding(WebAuthActivity target) {
    // Uses the window's decor view as the root to search, so the activity's content must already
    // be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public WebAuthActivity_ViewBinding(final WebAuthActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.barcodeContent = Utils.findRequiredViewAsType(source, R.id.barcode_content, "field 'barcodeContent'", FrameLayout.class);
    // findRequiredView throws if R.id.flash is absent. castView then checks that it is a
    // FloatingActionButton.
    view = Utils.findRequiredView(source, R.id.flash, "field 'flash' and method 'toggleFlash'");
    target.flash = Utils.castView(view, R.id.flash, "field 'flash'", FloatingActionButton.class);
    // The flash view is kept here so unbind can detach its click listener after target.flash has
    // been cleared.
    view7f09013a = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleFlash();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    WebAuthActivity target = this.target;
    // unbind works only once. A second call finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.barcodeContent = null;
    target.flash = null;

    view7f09013a.setOnClickListener(null);
    view7f09013a = null;
  }
}
