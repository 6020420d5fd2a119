/*
 * Presents a barcode question as an IconEditText whose text mirrors a BarcodeAnswer, and opens
 * BarcodeCaptureActivity to scan a value. onCreateQuestionView binds the views, configures the
 * text field and queues setup that runs after the view is rendered; answerChanged repeats that
 * setup. Typed text flows to the answer through afterTextChanged, and answer values flow back
 * through updateEditText. The question's isManuallyOverridable flag decides whether the field
 * takes typing or acts as a tap-to-scan button, and the readonly state removes the scan listener.
 */
package com.britetix.android.forms.controllers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.BarcodeAnswer;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.activities.BarcodeCaptureActivity;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.presentation.activities.FormTrackingActivity;
import com.britetix.android.forms.presentation.util.PermissionsRequest;
import com.britetix.android.forms.presentation.views.IconEditText;
import com.britetix.android.forms.util.Utils;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class BarcodeQuestionController extends QuestionController implements TextWatcher, View.OnClickListener, DefaultLifecycleObserver {

	@BindView(R.id.super_edit_text)
	public IconEditText superEditText;

	/**
	 * The inner field of superEditText, assigned in onCreateQuestionView; methods that use it need
	 * the view to have been created first.
	 */
	public EditText editText;

	public BarcodeAnswer answer;

	/**
	 * Checked once, at view creation, and used by onClick to choose between scanning and a toast.
	 */
	public boolean hasCamera;

	public BarcodeQuestionController(@NonNull BarcodeAnswer answer) {
		this.answer = answer;
	}

	@NonNull
    @Override
	public View onCreateQuestionView(@NonNull FormTrackingActivity context, @NonNull ViewGroup parent) {
		View questionView = View.inflate(context, R.layout.barcode_answer_view, null);
		// Binding fills superEditText, so it has to happen before any of the lines below use that
		// field.
		onViewsBound(ButterKnife.bind(this, questionView));

        // Configure the answer widget.
        editText = superEditText.getEditText();
        Utils.assertTrue(editText != null);
        // The input type is set again further down to add the no-suggestions flag. updateReadonly
        // later replaces it with TYPE_NULL or plain TYPE_CLASS_TEXT.
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setTypeface(Typeface.SANS_SERIF);

        // Fills fields inherited from the base controller with the parts inside IconEditText, so
        // base-class code works on the same views.
        titleTextView = superEditText.getTitleTextView();
        descriptionTextView = superEditText.getDescriptionTextVIew();
        validationTextView = superEditText.getValidationTextView();
        clear = superEditText.getClearButton();

		configureAnswerWidget(editText);

        // Update it.
        updateSuperEditText();
        // The text is filled before the TextWatcher is added, so the initial value is not written
        // back to the answer through afterTextChanged.
        updateEditText();

        Theme.configureTextView(context, editText);

        // Add a listener to it.
        editText.addTextChangedListener(this);

        // Disable suggestions
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        hasCamera = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

		View containerView = configureQuestionView(questionView);
        // Deferred until the view has been rendered; the attachment check skips the work if the
        // view was removed in the meantime.
        BaseActivity.queueOnUiThread(() -> {
            if (!isAttachedToView()) {
                return;
            }

            // update the text again once the answer view is rendered
			updateEditText();
			superEditText.getIcon().setImageDrawable(new IconicsDrawable(FormsApplication.getAppContext()).icon
				(CommunityMaterial.Icon.cmd_barcode_scan).color(Color.WHITE).sizeDp(25));

            if (readOnly) {
                superEditText.setListener(null);
            } else {
                superEditText.setListener(() -> {
                    onClick(null);
                });
            }

            // Non-overridable questions turn the whole field into a scan trigger. Overridable ones
            // have these click listeners removed.
            if (!answer.getQuestion().isManuallyOverridable()) {
                enableAction(true);
            } else {
                enableAction(false);
            }

            // An overridable field can take focus for typing. Otherwise the field is not
            // focusable, so a tap reaches onClick and starts a scan instead of placing a cursor.
            if (answer.getQuestion().isManuallyOverridable()) {
                editText.setOnClickListener(null);
                editText.setClickable(false);
                editText.setFocusable(true);
            } else {
                editText.setOnClickListener(this);
                editText.setClickable(true);
                editText.setFocusable(false);
            }
        });
        return containerView;
	}

    /**
     * Disabling also clears any touch listener on the field; enabling sets click listeners only.
     */
    public final void enableAction(boolean enabled) {
		if (enabled) {
			editText.setOnClickListener(this);
			superEditText.getClickableLayout().setOnClickListener(this);
		} else {
			editText.setOnClickListener(null);
			superEditText.getClickableLayout().setOnClickListener(null);
			editText.setOnTouchListener(null);
		}
	}

	/**
	 * Empty hook called during view creation, after the input type and typeface are set and before
	 * the text is filled.
	 */
	public void configureAnswerWidget(EditText editText) { }

    @Override
	public BarcodeAnswer getAnswer() {
		return answer;
	}

    /**
     * Sets the text only when it differs, which avoids an extra TextWatcher callback. A null
     * answer is shown as an empty string.
     */
    public void updateEditText() {
        String answerValue = answer.getAnswer();
        if (!TextUtils.equals(answerValue, editText.getText())) {
            editText.setText(answerValue == null ? "" : answerValue);
        }
    }

    /**
     * The description row is hidden when the text is null or empty, and shown with an
     * accessibility description otherwise.
     */
    public void updateSuperEditText() {
        Answer answer = getAnswer();
        superEditText.setHint(answer.getTitle());

        String descriptionText = answer.getDescription();
        if (descriptionText != null && descriptionText.length() != 0) {
            descriptionTextView.setText(descriptionText);
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setContentDescription(descriptionText);
        } else {
            descriptionTextView.setText("");
            descriptionTextView.setVisibility(View.GONE);
        }

        Utils.enableWebLinks(descriptionTextView);
    }

	@Override
	public void updateReadonly(boolean readonly) {
		super.updateReadonly(readonly);

        // The field is disabled when the question is not overridable or the answer is readonly.
        // For example, an overridable answer that is not readonly gets black text and a typeable
        // input.
        boolean disable = !this.answer.getQuestion().isManuallyOverridable() || this.answer.isReadonly() ? true : false;

        // Text colors are applied only while an activity is available.
        if (getActivity() != null) {
            if (disable) {
                editText.setTextColor(ContextCompat.getColor(requireActivity(), R.color.read_only_primary));
            } else {
                editText.setTextColor(ContextCompat.getColor(requireActivity(), android.R.color.black));
            }
        }

		// TYPE_NULL stops keyboard input on a disabled field.
		editText.setInputType(disable ? InputType.TYPE_NULL : InputType.TYPE_CLASS_TEXT);
		editText.setTypeface(Typeface.SANS_SERIF);

        superEditText.setReadonly(readonly);
        setReadOnlyIconTextUI(editText, superEditText.getBarcodeIconLayout(), readonly);
        superEditText.getClickableLayout().setEnabled(!readonly);

        if (readonly) {
            superEditText.setListener(null);
        } else  {
            superEditText.setListener(() -> {
                onClick(null);
            });
        }

        // The scan action is turned off only when the field is readonly and the question is
        // overridable. A readonly non-overridable field keeps its listeners, but onClick then does
        // nothing because it checks the answer's readonly flag.
        enableAction(!(readonly && this.answer.getQuestion().isManuallyOverridable()));
	}

	// ---------------------------------------------------------------------------------------------
    // Interface TextWatcher
    // ---------------------------------------------------------------------------------------------

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // not interested in this
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // not interested in this
    }

    @Override
    public void afterTextChanged(@NonNull Editable editable) {
        if (FormsApplication.hasOrientationChanged()) {
            // ignore editable events when orientation changes
            return;
        }

        // get the text currently stored on the answer:
        String existingValue = answer.getAnswer();

        // skip setting the value on the answer if both the old and the new value are empty:
        if (TextUtils.isEmpty(editable) && TextUtils.isEmpty(existingValue)) {
            return;
        }

        // skip setting the value on the answer if the new value equals the old value in character count and content:
        if (editable != null && existingValue != null && existingValue.contentEquals(editable)) {
            return;
        }

        // default behavior: set the value on the answer:
        answer.setAnswer(editable == null ? null : editable.toString());
    }

    @Override
    public void onClearClicked() {
    	answer.clearAnswer();
    }

	@Override
	public void answerChanged(@NonNull Answer answer) {
		super.answerChanged(answer);

        // The view can be detached between the two posts, so attachment is checked at each level.
        BaseActivity.queueOnUiThread(() -> {
            if (!isAttachedToView()) {
                return;
            }

            // queue once more so the update runs after the answer view is rendered
            BaseActivity.queueOnUiThread(() -> {
                if (!isAttachedToView()) {
                    return;
                }

                this.updateEditText();
                superEditText.getIcon().setImageDrawable(new IconicsDrawable(FormsApplication.getAppContext()).icon
                        (CommunityMaterial.Icon.cmd_barcode_scan).color(Color.WHITE).sizeDp(25));

                if (readOnly) {
                    superEditText.setListener(null);
                } else {
                    superEditText.setListener(() -> {
                        onClick(null);
                    });
                }

                // Unlike updateReadonly, this considers only the overridable flag and not the
                // readonly state.
                this.enableAction(!this.answer.getQuestion().isManuallyOverridable());

				if (this.answer.getQuestion().isManuallyOverridable()) {
					editText.setOnClickListener(null);
					editText.setClickable(false);
					editText.setFocusable(true);
				} else {
					editText.setOnClickListener(this);
					editText.setClickable(true);
					editText.setFocusable(false);
				}
			});
		});
	}

	@Override
	public void showRequiredIndicator() {
		superEditText.setRequired(true);
	}

	@Override
	public void hideRequiredIndicator() {
		superEditText.setRequired(false);
	}

	@Override
	public void onClick(View v) {
		// A readonly answer ignores taps. With a camera, the permission request runs first and
		// scanBarcode is called through the callback; without a camera, a toast is shown if the
		// view is still attached.
		if (!answer.isReadonly()) {
			if (hasCamera) {
                PermissionsRequest.withCameraAccess(requireActivity()
					, requireActivity().getString(R.string.barcode_controller_camera_permissions_rationale), this::scanBarcode);
            } else {
                if (isAttachedToView()) {
                    Toast.makeText(requireActivity(), R.string.barcode_controller_requires_camera, Toast.LENGTH_SHORT).show();
                }
            }
		}
	}

    public final void scanBarcode() {
	    Intent scanIntent = new Intent(requireActivity(), BarcodeCaptureActivity.class);
        // The answer's path is passed under this key; the capture activity has to read the same
        // key to find which answer to fill.
        scanIntent.putExtra("com.britetix.android.forms.presentation.activities.BarcodeCaptureActivity.answerPath", answer.getPath());
        requireActivity().startActivity(scanIntent);
    }
}
