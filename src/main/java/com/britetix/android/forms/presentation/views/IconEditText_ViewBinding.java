/*
 * Looks up each child view of an IconEditText by id inside a source view and assigns it to the
 * matching public field, and unbind sets the same fields back to null. ButterKnife.bind in
 * IconEditText.init reaches this class by its name and passes it the field and its inflated root.
 */
package com.britetix.android.forms.presentation.views;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;

public class IconEditText_ViewBinding implements Unbinder {
  public IconEditText target;

  @UiThread
  public IconEditText_ViewBinding(IconEditText target) {
    // With a single argument the target itself is searched, which works because the layout was
    // inflated into the field.
    this(target, target);
  }

  @UiThread
  public IconEditText_ViewBinding(IconEditText target, View source) {
    this.target = target;

    // Each lookup is required: a missing id or a view of another type fails here with an exception
    // that names the field, so the layout and the fields must match.
    target.hint = Utils.findRequiredViewAsType(source, R.id.hint, "field 'hint'", TextView.class);
    target.input = Utils.findRequiredViewAsType(source, R.id.input, "field 'input'", EditText.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.underbar = Utils.findRequiredView(source, R.id.underbar, "field 'underbar'");
    target.errorText = Utils.findRequiredViewAsType(source, R.id.error_text, "field 'errorText'", TextView.class);
    target.clear = Utils.findRequiredView(source, R.id.clear, "field 'clear'");
    target.boxedLayout = Utils.findRequiredView(source, R.id.boxed_text_layout, "field 'boxedLayout'");
    target.barcodeIconLayout = Utils.findRequiredViewAsType(source, R.id.barcode_icon_layout, "field 'barcodeIconLayout'", RelativeLayout.class);
    target.icon = Utils.findRequiredViewAsType(source, R.id.barcode_icon, "field 'icon'", ImageView.class);
    target.clickableLayout = Utils.findRequiredViewAsType(source, R.id.clickable_layout, "field 'clickableLayout'", RelativeLayout.class);
    target.closeButton = Utils.findRequiredViewAsType(source, R.id.close_button, "field 'closeButton'", ImageView.class);
    target.main = Utils.findRequiredViewAsType(source, R.id.main, "field 'main'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IconEditText target = this.target;
    // A second unbind fails with this exception instead of silently nulling a target that is
    // already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The binding drops its own reference first, so it no longer holds the field after unbinding.
    this.target = null;

    // After this, any IconEditText code that touches these views, such as the text watcher or
    // setError, would throw NullPointerException.
    target.hint = null;
    target.input = null;
    target.description = null;
    target.underbar = null;
    target.errorText = null;
    target.clear = null;
    target.boxedLayout = null;
    target.barcodeIconLayout = null;
    target.icon = null;
    target.clickableLayout = null;
    target.closeButton = null;
    target.main = null;
  }
}
