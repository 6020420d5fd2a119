/*
 * Attaches a SignatureQuestionController to its inflated signature layout by finding seven
 * required views by id and storing each one in the controller's matching field; unbind sets all
 * seven back to null. After unbind, updateUIVisibility finds imageOption and signaturePreview null
 * and returns early, and updateReadonly skips enabling or disabling the button.
 */
package com.britetix.android.forms.controllers;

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

public class SignatureQuestionController_ViewBinding implements Unbinder {
  public SignatureQuestionController target;

  @UiThread
  public SignatureQuestionController_ViewBinding(SignatureQuestionController target, View source) {
    this.target = target;

    // Each lookup throws when the id is missing or the view has another type, with the field's
    // name in the message, so a layout that drops one of these ids fails at bind time.
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.imageOption = Utils.findRequiredViewAsType(source, R.id.image_option, "field 'imageOption'", LinearLayout.class);
    target.signature = Utils.findRequiredViewAsType(source, R.id.signature, "field 'signature'", ImageView.class);
    target.signatureLayout = Utils.findRequiredViewAsType(source, R.id.signature_layout, "field 'signatureLayout'", LinearLayout.class);
    target.signaturePreview = Utils.findRequiredViewAsType(source, R.id.signature_preview, "field 'signaturePreview'", RelativeLayout.class);
    target.signatureIcon = Utils.findRequiredViewAsType(source, R.id.signature_icon, "field 'signatureIcon'", ImageView.class);
    target.signatureIconLayout = Utils.findRequiredViewAsType(source, R.id.signature_icon_layout, "field 'signatureIconLayout'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SignatureQuestionController target = this.target;
    // A second call to unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing every field releases the views, so the controller no longer holds on to the old
    // layout.
    target.description = null;
    target.imageOption = null;
    target.signature = null;
    target.signatureLayout = null;
    target.signaturePreview = null;
    target.signatureIcon = null;
    target.signatureIconLayout = null;
  }
}
