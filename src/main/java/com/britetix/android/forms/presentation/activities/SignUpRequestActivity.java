/*
 * Collects a sign-up request made up of name, email, phone number, organization name and a
 * communications-consent checkbox. The fields are prefilled from values stored in
 * FormsApplication. On submit, the organization and email must be non-empty and consent must be
 * checked. A valid submit stores the trimmed values with the SIGNING_UP state, records the consent
 * time and opens SigningUpActivity. If the stored state is already SIGNING_UP when the screen is
 * created, it forwards to SigningUpActivity straight away. Leaving for good while still
 * NOT_ASSIGNED clears the stored values.
 */
package com.britetix.android.forms.presentation.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.ApplicationState;
import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.R;
import com.britetix.android.forms.util.Utils;

import java.util.Date;

public class SignUpRequestActivity extends BaseCompatActivity implements TextWatcher {

    @BindView(R.id.logo)
    public ImageView logo;
    @BindView(R.id.name)
    public EditText nameEditText;
    @BindView(R.id.email)
    public EditText emailEditText;
    @BindView(R.id.phone_number)
    public EditText phoneNumberEditText;
    @BindView(R.id.organization_name)
    public EditText orgNameEditText;
    @BindView(R.id.comms_consent)
    public AppCompatCheckBox commsConsentCheckBox;
    @BindView(R.id.terms_and_conditions)
    public Button termsAndConditionsButton;
    @BindView(R.id.privacy_policy)
    public Button privacyPolicyButton;
    @BindView(R.id.sign_up)
    public Button submitButton;
    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle (R.string.sign_up_request_activity_title);
        setContentView (R.layout.material_sign_up_request);
        ButterKnife.bind(this);

        setToolbar(toolbar);
        // The back button is tinted with the primary colour and not the default toolbar colour.
        setToolbarBackButtonColorResource(R.color.colorPrimary, this);

        // clear the error message on the consent checkbox when checked
        commsConsentCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            commsConsentCheckBox.setError(null);
        });

        // set the text boxes to values previously entered by the user
        nameEditText.setText(FormsApplication.getOperatorName());
        nameEditText.addTextChangedListener(this);

        phoneNumberEditText.setText(FormsApplication.getPhoneNumber());
        phoneNumberEditText.addTextChangedListener(this);

        emailEditText.setText(FormsApplication.getEmailAddress());
        emailEditText.addTextChangedListener(this);

        orgNameEditText.setText(FormsApplication.getOrgName());
        orgNameEditText.addTextChangedListener(this);

        // the terms and conditions open an external browser
        // page with the text of the document
        termsAndConditionsButton.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_and_conditions_url)));
            startActivity(intent);
        });

        privacyPolicyButton.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
            startActivity(intent);
        });

        submitButton.setOnClickListener((View view) -> {
            // Only the organization and email fields are checked here, so the name and phone
            // number may be left empty.
            boolean isValid = !Utils.isEditTextEmpty(this, orgNameEditText, emailEditText);

            // Consent is checked even when the text fields already failed, so every error shows
            // after a single tap.
            if (!commsConsentCheckBox.isChecked()) {
                isValid = false;
                // The same empty-field message used for the text boxes is shown on the checkbox;
                // the checked-change listener above clears it.
                commsConsentCheckBox.setError(getString(R.string.utils_empty_field));
            }

            if (isValid) {
                // The arguments are the state, name, email, a null fourth value, organization and
                // phone, in that order. Each value is trimmed, and a null Editable passes null.
                FormsApplication.updateState(ApplicationState.SIGNING_UP,
                        nameEditText.getText() != null ? nameEditText.getText().toString().trim() : null,
                        emailEditText.getText() != null ? emailEditText.getText().toString().trim() : null,
                        null,
                        orgNameEditText.getText() != null ? orgNameEditText.getText().toString().trim() : null,
                        phoneNumberEditText.getText() != null ? phoneNumberEditText.getText().toString().trim() : null);
                // The consent time is taken at the moment of a valid submit, which is when the
                // checkbox is known to be ticked.
                FormsApplication.setCommsConsentTimestamp(new Date());

                // This activity is not finished here, so it stays on the back stack under
                // SigningUpActivity.
                Intent intent = new Intent(this, SigningUpActivity.class);
                startActivity(intent);
            }
        });

        ApplicationState state = FormsApplication.getState();
        // NOT_ASSIGNED shows the form. SIGNING_UP, left over from an earlier submit, forwards at
        // once. Any other state reaches assertError.
        switch (state) {
            case NOT_ASSIGNED:
                break;

            case SIGNING_UP:
                Intent intent = new Intent(this, SigningUpActivity.class);
                startActivity(intent);
                break;

            default:
                Utils.assertError();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isFinishing separates leaving for good from recreation. Since a valid submit sets
        // SIGNING_UP, reaching NOT_ASSIGNED here means no submit succeeded, and the stored sign-up
        // values are reset to null.
        if (isFinishing()) {
            ApplicationState state = FormsApplication.getState();
            if (state == ApplicationState.NOT_ASSIGNED) {
                FormsApplication.updateState(ApplicationState.NOT_ASSIGNED, null, null, null, null, null);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
