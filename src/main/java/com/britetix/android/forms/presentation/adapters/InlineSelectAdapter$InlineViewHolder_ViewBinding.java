/*
 * Binds an inline-select row holder to its four row views by id and releases them again. The
 * constructor fills each holder field from the given root view, and unbind nulls those same fields
 * once, throwing if it is called again.
 */
package com.britetix.android.forms.presentation.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;

public class InlineSelectAdapter$InlineViewHolder_ViewBinding implements Unbinder {
  public InlineSelectAdapter.InlineViewHolder target;

  @UiThread
  public InlineSelectAdapter$InlineViewHolder_ViewBinding(InlineSelectAdapter.InlineViewHolder target,
      View source) {
    this.target = target;

    // Each view must exist under its id and be of the given class, or the lookup throws with the
    // quoted field name in its message.
    target.selectIcon = Utils.findRequiredViewAsType(source, R.id.select_icon, "field 'selectIcon'", ImageView.class);
    target.option = Utils.findRequiredViewAsType(source, R.id.option, "field 'option'", TextView.class);
    target.inlineSelectRowLayout = Utils.findRequiredViewAsType(source, R.id.inline_select_row_layout, "field 'inlineSelectRowLayout'", RelativeLayout.class);
    target.selectIconLayout = Utils.findRequiredViewAsType(source, R.id.select_icon_layout, "field 'selectIconLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InlineSelectAdapter.InlineViewHolder target = this.target;
    // A null target marks bindings that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.selectIcon = null;
    target.option = null;
    target.inlineSelectRowLayout = null;
    target.selectIconLayout = null;
  }
}
