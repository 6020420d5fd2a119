/*
 * Assigns the ten views of SignUpRequestActivity, namely the logo, four text fields, the consent
 * checkbox, three buttons and the toolbar, by looking up their ids in a view tree. unbind sets
 * each of those fields back to null and may be called only once per binding.
 */
package com.britetix.android.forms.presentation.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;

public class SignUpRequestActivity_ViewBinding implements Unbinder {
  public SignUpRequestActivity target;

  @UiThread
  public SignUpRequestActivity_ViewBinding(SignUpRequestActivity target) {
    // With no view given, the activity window's decor view is the root searched for every id.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SignUpRequestActivity_ViewBinding(SignUpRequestActivity target, View source) {
    // The target is kept so unbind can later null the same fields it sets here.
    this.target = target;

    // Each lookup fails, naming the field in its message, when the id is absent from the tree or
    // the view is not of the stated type. The order of the lookups does not matter because each is
    // independent.
    target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", ImageView.class);
    target.nameEditText = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameEditText'", EditText.class);
    target.emailEditText = Utils.findRequiredViewAsType(source, R.id.email, "field 'emailEditText'", EditText.class);
    target.phoneNumberEditText = Utils.findRequiredViewAsType(source, R.id.phone_number, "field 'phoneNumberEditText'", EditText.class);
    target.orgNameEditText = Utils.findRequiredViewAsType(source, R.id.organization_name, "field 'orgNameEditText'", EditText.class);
    target.commsConsentCheckBox = Utils.findRequiredViewAsType(source, R.id.comms_consent, "field 'commsConsentCheckBox'", AppCompatCheckBox.class);
    target.termsAndConditionsButton = Utils.findRequiredViewAsType(source, R.id.terms_and_conditions, "field 'termsAndConditionsButton'", Button.class);
    target.privacyPolicyButton = Utils.findRequiredViewAsType(source, R.id.privacy_policy, "field 'privacyPolicyButton'", Button.class);
    target.submitButton = Utils.findRequiredViewAsType(source, R.id.sign_up, "field 'submitButton'", Button.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SignUpRequestActivity target = this.target;
    // Clearing this.target first marks the binding as used, so a repeated unbind throws instead of
    // nulling the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views once the binding is
    // released.
    target.logo = null;
    target.nameEditText = null;
    target.emailEditText = null;
    target.phoneNumberEditText = null;
    target.orgNameEditText = null;
    target.commsConsentCheckBox = null;
    target.termsAndConditionsButton = null;
    target.privacyPolicyButton = null;
    target.submitButton = null;
    target.toolbar = null;
  }
}
