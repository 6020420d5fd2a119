/*
 * Connects BarcodeCaptureActivity's annotated fields and click handlers to its layout views. The
 * constructor finds each required view by id, casts it to the field's type and assigns it into the
 * activity. It also wires the flash and manual-input buttons to toggleFlash and
 * openManualTextInputFragment through debounced click listeners. unbind reverses all of this and
 * may run only once.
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

public class BarcodeCaptureActivity_ViewBinding implements Unbinder {
  public BarcodeCaptureActivity target;

  /**
   * Kept so that unbind can still detach the listener after the activity's field has been cleared.
   */
  public View flashView;

  public View manualBarcodeInputView;

  @UiThread
  public BarcodeCaptureActivity_ViewBinding(BarcodeCaptureActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must already
    // be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BarcodeCaptureActivity_ViewBinding(final BarcodeCaptureActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.barcodeContent = Utils.findRequiredViewAsType(source, R.id.barcode_content, "field 'barcodeContent'", FrameLayout.class);
    // If the view is missing or of the wrong type, the lookup throws, and its message names the
    // field and the method.
    view = Utils.findRequiredView(source, R.id.flash, "field 'flash' and method 'toggleFlash'");
    target.flash = Utils.castView(view, R.id.flash, "field 'flash'", FloatingActionButton.class);
    flashView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleFlash();
      }
    });
    view = Utils.findRequiredView(source, R.id.manual_barcode_input, "field 'manualBarcodeInput' and method 'openManualTextInputFragment'");
    target.manualBarcodeInput = Utils.castView(view, R.id.manual_barcode_input, "field 'manualBarcodeInput'", FloatingActionButton.class);
    manualBarcodeInputView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openManualTextInputFragment();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BarcodeCaptureActivity target = this.target;
    // target is cleared on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.barcodeContent = null;
    target.flash = null;
    target.manualBarcodeInput = null;

    // The listeners are removed so the views stop referencing the activity.
    flashView.setOnClickListener(null);
    flashView = null;
    manualBarcodeInputView.setOnClickListener(null);
    manualBarcodeInputView = null;
  }
}
