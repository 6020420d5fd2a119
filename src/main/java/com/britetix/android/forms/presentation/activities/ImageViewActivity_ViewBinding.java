/*
 * Binds ImageViewActivity's toolbar and clear fields to views by ID and sends debounced clicks on
 * the clear view to clearAnswer. The clear view is also kept in view7f0900df so that unbind can
 * remove its listener after nulling the fields; a second unbind throws.
 */
package com.britetix.android.forms.presentation.activities;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;

public class ImageViewActivity_ViewBinding implements Unbinder {
  public ImageViewActivity target;

  public View view7f0900df;

  @UiThread
  public ImageViewActivity_ViewBinding(ImageViewActivity target) {
    // Looks up views under the window's decor view, so the activity's layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ImageViewActivity_ViewBinding(final ImageViewActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.clear, "field 'clear' and method 'clearAnswer'");
    target.clear = view;
    view7f0900df = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Uses the final constructor parameter, so it does not depend on this.target, which unbind
        // clears.
        target.clearAnswer();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ImageViewActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.clear = null;

    // Detaching the listener stops later clicks from calling clearAnswer on the released activity.
    view7f0900df.setOnClickListener(null);
    view7f0900df = null;
  }
}
