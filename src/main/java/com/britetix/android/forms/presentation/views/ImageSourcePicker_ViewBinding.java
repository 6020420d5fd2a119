/*
 * Fills in and clears the three row fields of an ImageSourcePicker by resource id. The constructor
 * looks up each row in the source view and fails if a view is missing or has another type. unbind
 * nulls the fields and drops the target.
 */
package com.britetix.android.forms.presentation.views;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;

public class ImageSourcePicker_ViewBinding implements Unbinder
{
  public ImageSourcePicker target;

  @UiThread
  public ImageSourcePicker_ViewBinding(ImageSourcePicker target, View source)
  {
    this.target = target;

    target.camera = Utils.findRequiredViewAsType(source, R.id.camera, "field 'camera'", RelativeLayout.class);
    target.gallery = Utils.findRequiredViewAsType(source, R.id.gallery, "field 'gallery'", RelativeLayout.class);
    target.cancel = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'cancel'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind()
  {
    ImageSourcePicker target = this.target;
    // The target is cleared on the first call, so calling unbind a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.camera = null;
    target.gallery = null;
    target.cancel = null;
  }
}
