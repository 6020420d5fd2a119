/*
 * Form where an operator name and organization key are entered to request an assignment. Both
 * fields are prefilled from FormsApplication. Submit rejects empty input, stores the trimmed
 * values with the state REQUEST_ASSIGNMENT and opens AssignmentPendingActivity, which sends the
 * request. If the state on creation is already pending or requesting, the pending screen opens at
 * once.
 */
package com.britetix.android.forms.presentation.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.ApplicationState;
import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.R;
import com.britetix.android.forms.util.KotlinUtils;
import com.britetix.android.forms.util.Utils;

public class AssignmentRequestActivity extends BaseCompatActivity implements TextWatcher {

    @BindView(R.id.name) public EditText operatorEditText;
    @BindView(R.id.assignment_org) public EditText orgKeyEditText;
    @BindView(R.id.submit) public Button submitButton;
    @BindView(R.id.toolbar) public Toolbar toolbar;

    public AssignmentRequestActivity() {
        super(R.layout.assignment_request);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.assignment_request_activity_title);

        ButterKnife.bind(this);

        setToolbar(toolbar);

        setToolbarBackButtonColorResource(R.color.colorPrimary, this);

        operatorEditText.setText(FormsApplication.getOperatorName());
        operatorEditText.addTextChangedListener(this);

        orgKeyEditText.setText(FormsApplication.getOrgKey());
        orgKeyEditText.addTextChangedListener(this);

        submitButton.setOnClickListener(view -> {
            // Returns without any state change when the utility reports an empty field among the
            // two inputs.
            if (Utils.isEditTextEmpty(
                    AssignmentRequestActivity.this,
                    operatorEditText,
                    orgKeyEditText
            )) {
                return;
            }

            // Only the operator name and org key are passed; the other three values are null. A
            // null getText becomes null instead of an empty string.
            FormsApplication.updateState(
                    ApplicationState.REQUEST_ASSIGNMENT,
                    operatorEditText.getText() != null ? operatorEditText.getText().toString().trim() : null,
                    null,
                    orgKeyEditText.getText() != null ? orgKeyEditText.getText().toString().trim() : null,
                    null,
                    null
            );

            // This form is not finished here, so it stays beneath the pending screen in the task.
            Intent intent = new Intent(AssignmentRequestActivity.this, AssignmentPendingActivity.class);
            AssignmentRequestActivity.this.startActivity(intent);
        });

        // Reopening the form mid-request jumps straight back to the pending screen. NOT_ASSIGNED
        // stays on the form, and any other state is reported as an error.
        ApplicationState state = FormsApplication.getState();
        switch (state) {
            case ASSIGNMENT_PENDING:
                // Falls through
            case REQUEST_ASSIGNMENT:
                Intent intent = new Intent(this, AssignmentPendingActivity.class);
                startActivity(intent);
                break;

            case NOT_ASSIGNED:
                break;

            default:
                KotlinUtils.assertError("Unexpected application state: " + FormsApplication.getState());
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isFinishing separates a real exit from a configuration change. Only a real exit in the
        // NOT_ASSIGNED state clears the stored operator, org key and other values to null.
        if (isFinishing()) {
            if (FormsApplication.getState() == ApplicationState.NOT_ASSIGNED) {
                FormsApplication.updateState(ApplicationState.NOT_ASSIGNED, null, null, null, null, null);
            }
        }
    }

    // TextWatcher Methods

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) { }
}
