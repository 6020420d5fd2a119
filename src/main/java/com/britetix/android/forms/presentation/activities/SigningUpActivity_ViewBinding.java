/*
 * Connects SigningUpActivity's email and organization-name EditText fields to their views by id,
 * and nulls them on unbind. The stored target lets unbind clear those same fields and reject a
 * second call.
 */
package com.britetix.android.forms.presentation.activities;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;

public class SigningUpActivity_ViewBinding implements Unbinder {
  public SigningUpActivity target;

  @UiThread
  public SigningUpActivity_ViewBinding(SigningUpActivity target) {
    // Looks views up from the window's decor view, which needs setContentView to have run first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SigningUpActivity_ViewBinding(SigningUpActivity target, View source) {
    this.target = target;

    // A missing id or a view that is not an EditText fails here, naming the field in the message.
    target.emailText = Utils.findRequiredViewAsType(source, R.id.email, "field 'emailText'", EditText.class);
    target.orgNameText = Utils.findRequiredViewAsType(source, R.id.organization_name, "field 'orgNameText'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SigningUpActivity target = this.target;
    // The binding can be released only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emailText = null;
    target.orgNameText = null;
  }
}
