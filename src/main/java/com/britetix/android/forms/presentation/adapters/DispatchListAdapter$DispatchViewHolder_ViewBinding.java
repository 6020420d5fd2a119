/*
 * Finds the title, description, form item layout, status image and progress bar container under a
 * row's source view and assigns them to a DispatchViewHolder. Each lookup throws if its view is
 * missing or has the wrong type. unbind nulls those five fields.
 */
package com.britetix.android.forms.presentation.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;

public class DispatchListAdapter$DispatchViewHolder_ViewBinding implements Unbinder {
  public DispatchListAdapter.DispatchViewHolder target;

  @UiThread
  public DispatchListAdapter$DispatchViewHolder_ViewBinding(
      DispatchListAdapter.DispatchViewHolder target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.formItemLayout = Utils.findRequiredViewAsType(source, R.id.form_item_layout, "field 'formItemLayout'", LinearLayout.class);
    target.statusImg = Utils.findRequiredViewAsType(source, R.id.status_img, "field 'statusImg'", ImageView.class);
    target.progressBarContainer = Utils.findRequiredViewAsType(source, R.id.progress_bar_container, "field 'progressBarContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DispatchListAdapter.DispatchViewHolder target = this.target;
    // Unbinding is allowed only once. target is cleared before the fields, so a second call throws
    // instead of touching the holder again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.description = null;
    target.formItemLayout = null;
    target.statusImg = null;
    target.progressBarContainer = null;
  }
}
