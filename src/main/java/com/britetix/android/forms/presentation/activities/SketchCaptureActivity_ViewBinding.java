/*
 * Connects SketchCaptureActivity's annotated fields and click methods to the views of its layout.
 * The constructor looks up each view by id, failing when a required view is absent, and stores it
 * in the activity field. It installs debouncing click listeners on done, clear and camera that
 * call startSavingAnswer, clearCanvas and selectImage. unbind nulls those fields and listeners and
 * may run only once.
 */
package com.britetix.android.forms.presentation.activities;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class SketchCaptureActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null afterwards marks the binding as cleared.
   */
  public SketchCaptureActivity target;

  /**
   * These three views are kept so that unbind can detach their click listeners; the camera view
   * has no field in the activity.
   */
  public View doneView;

  public View clearView;

  public View cameraView;

  @UiThread
  public SketchCaptureActivity_ViewBinding(SketchCaptureActivity target) {
    // Uses the window's decor view as the root for every id lookup.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SketchCaptureActivity_ViewBinding(final SketchCaptureActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.done, "field 'done' and method 'startSavingAnswer'");
    target.done = Utils.castView(view, R.id.done, "field 'done'", RelativeLayout.class);
    doneView = view;
    // The debouncing listener drops further clicks that arrive before the current one has been
    // handled, so a quick double tap on done does not save twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startSavingAnswer();
      }
    });
    target.colorsMenuLayout = Utils.findRequiredViewAsType(source, R.id.colors, "field 'colorsMenuLayout'", RelativeLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.clear, "field 'clear' and method 'clearCanvas'");
    target.clear = view;
    clearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clearCanvas();
      }
    });
    target.colorButton = Utils.findRequiredViewAsType(source, R.id.color_button, "field 'colorButton'", RelativeLayout.class);
    target.colorLayout = Utils.findRequiredViewAsType(source, R.id.color_layout, "field 'colorLayout'", RelativeLayout.class);
    target.toolsIcon = Utils.findRequiredViewAsType(source, R.id.tools, "field 'toolsIcon'", FloatingActionButton.class);
    target.toolsLayout = Utils.findRequiredViewAsType(source, R.id.tools_layout, "field 'toolsLayout'", RelativeLayout.class);
    target.toolsMenuLayout = Utils.findRequiredViewAsType(source, R.id.toolsMenuLayout, "field 'toolsMenuLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.camera, "method 'selectImage'");
    cameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectImage();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SketchCaptureActivity target = this.target;
    // A second call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.done = null;
    target.colorsMenuLayout = null;
    target.toolbar = null;
    target.clear = null;
    target.colorButton = null;
    target.colorLayout = null;
    target.toolsIcon = null;
    target.toolsLayout = null;
    target.toolsMenuLayout = null;

    // Listeners are detached so the views no longer call into the activity.
    doneView.setOnClickListener(null);
    doneView = null;
    clearView.setOnClickListener(null);
    clearView = null;
    cameraView.setOnClickListener(null);
    cameraView = null;
  }
}
