/*
 * Fills the five view fields of a SelectOptionsAdapter.ViewHolder from an inflated row and clears
 * them again. The constructor looks up each id inside the source view and casts it to the widget
 * type the holder expects, failing when a required view is absent. unbind nulls every field so the
 * holder keeps no views.
 */
package com.britetix.android.forms.presentation.adapters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;

public class SelectOptionsAdapter$ViewHolder_ViewBinding implements Unbinder {
  public SelectOptionsAdapter.ViewHolder target;

  @UiThread
  public SelectOptionsAdapter$ViewHolder_ViewBinding(SelectOptionsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup is scoped to source, so ids resolve within this one row and not across the whole
    // screen.
    target.uncheckedSelectLabel = Utils.findRequiredViewAsType(source, R.id.unchecked_select_label, "field 'uncheckedSelectLabel'", TextView.class);
    target.unchecked = Utils.findRequiredViewAsType(source, R.id.unchecked, "field 'unchecked'", RelativeLayout.class);
    target.checkedSelectLabel = Utils.findRequiredViewAsType(source, R.id.checked_select_label, "field 'checkedSelectLabel'", TextView.class);
    target.checked = Utils.findRequiredViewAsType(source, R.id.checked, "field 'checked'", RelativeLayout.class);
    target.selectLayout = Utils.findRequiredViewAsType(source, R.id.select_layout, "field 'selectLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectOptionsAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.uncheckedSelectLabel = null;
    target.unchecked = null;
    target.checkedSelectLabel = null;
    target.checked = null;
    target.selectLayout = null;
  }
}
