package com.britetix.android.forms.controllers;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.activities.FormTrackingActivity;
import com.britetix.android.forms.presentation.views.SuperEditText;
import com.britetix.android.forms.util.Utils;

import java.text.ParseException;

/**
 * A subclass of the {@link QuestionController} that contains a {@link SuperEditText} and
 * implements the {@link TextWatcher} for the common methods of all text based views.
 *
 */
public abstract class TextQuestionControllerBase extends QuestionController
        implements TextWatcher {
    //~ Instance fields --------------------------------------------------------

    /** The {@link EditText} that is populated into this view. */
    @Nullable
    public EditText editText;
    /** The {@link SuperEditText} that contains the textbox, clear button, etc. */
    @BindView(R.id.super_edit_text)
    public SuperEditText superEditText;

    //~ Methods ----------------------------------------------------------------

    /**
     * Called after a text changed event. Updates the answer.
     */
    @Override
    public void afterTextChanged(@NonNull Editable s) {
        // Don't touch the answers while the orientation is changing.
        if (FormsApplication.hasOrientationChanged()) {
            return;
        }

        // Null and empty count as equal, and identical text is skipped. Because of this, text set
        // from updateEditText does not write the answer back and raise another change.
        String currentAnswer = getAnswerText();
        if (TextUtils.isEmpty(s) && TextUtils.isEmpty(currentAnswer)) {
            // Nothing to do, no updates to make.
            return;
        } else if (currentAnswer != null && currentAnswer.contentEquals(s)) {
            // Text is the same, nothing to do.
            return;
        }

        // A ParseException from a subclass is only logged locally. The typed text stays in the
        // field and no error is shown from here.
        try {
            setAnswerText(s.toString());
        } catch (ParseException e) {
            FormsLog.logErrorLocally(TextQuestionControllerBase.class.getSimpleName(),
                    "afterTextChanged", e);
        }
    }

    // Request focus on the answer text view.
    @Override
    public void focusOnAnswerInput() {
        if (editText != null) {
            editText.requestFocus();
        }
    }

    /**
     * Gets invoked when a {@link EditText} text is changing. Core callbacks for the
     * {@link android.text.TextWatcher}.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing.
    }

    /**
     * Gets the current answer text to display in the {@link #editText} EditText widget.
     */
    @Nullable
    public abstract String getAnswerText();

    @Nullable
    public EditText getEditText() {
        return editText;
    }

    /**
     * Gets the input type associated with this controller. The value must be a constant from
     * {@link android.text.InputType}.
     */
    public abstract int getInputType();

    /** Hides the required indicator on the answer widget. */
    @Override
    public void hideRequiredIndicator() {
        superEditText.setRequired(false);
    }

    /**
     * Clears the error text and drawable indicator for this view.
     */
    @Override
    public void hideValidationError() {
        superEditText.setError(null);
    }

    @NonNull
    @Override
    public View onCreateQuestionView(@NonNull FormTrackingActivity activity,
            @NonNull ViewGroup parent) {
        View view = View.inflate(activity, R.layout.material_text_answer_view, null);
        onViewsBound(ButterKnife.bind(this, view));
        // The edit text lives inside the SuperEditText, so it is only available after binding.
        editText = superEditText.getEditText();
        Utils.assertTrue(editText != null);
        editText.setInputType(getInputType());
        editText.setTypeface(Typeface.SANS_SERIF);

        // Grab the views from the superEditText
        titleTextView = superEditText.geTitleTextView();
        descriptionTextView = superEditText.getDescriptionTextVIew();
        validationTextView = superEditText.getValidationTextView();
        clear = superEditText.getClearButton();
        configureAnswerWidget(editText);

        // Calculated answers get no prompt hint, and they are shown readonly along with readonly
        // answers.
        Answer answer = getAnswer();
        //Set the hint text on the edittext
        if (!answer.isCalculated()) {
            editText.setHint(R.string.super_edit_text_focus_answer);
        }

        // Place the title in the hint instead of a separate textview
        superEditText.setHint(answer.getTitle());

        // Calculated and readonly answers are shown as readonly
        if (answer.isCalculated() || answer.isReadonly()) {
            superEditText.setReadonly(true);
        }

        String description = answer.getDescription();
        // An empty or null description hides the text view completely. A non-empty one is also
        // used as its accessibility description.
        if (TextUtils.isEmpty(description)) {
            descriptionTextView.setText("");
            descriptionTextView.setVisibility(View.GONE);
        } else {
            descriptionTextView.setText(description);
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setContentDescription(description);
        }
        Utils.enableWebLinks(descriptionTextView);

        updateEditText();

        // Apply the theme to the answer text view
        Theme.configureTextView(activity, editText);

        // The watcher is attached after the stored answer has been loaded into the field, so that
        // initial load does not run afterTextChanged.
        editText.addTextChangedListener(this);

        // Base configuration runs last, after the title, description, validation and clear views
        // have been taken from the SuperEditText.
        super.configureQuestionView(view);

        return view;
    }

    /**
     * Allows additional configuration of the edit field.  Subclasses are to override this to alter
     * the field appearance such as the size and line numbers.
     */
    public void configureAnswerWidget(EditText answerWidget) {
        // NOOP
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner lifecycleOwner) {
        // After this, updateEditText and updateReadonly find a null edit text and do nothing.
        editText = null;
        super.onDestroy(lifecycleOwner);
    }

    /** Text change notification method. */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing.
    }

    public abstract void setAnswerText(@Nullable String answerText) throws ParseException;

    /** Shows the required indicator on the answer widget. */
    @Override
    public void showRequiredIndicator() {
        superEditText.setRequired(true);
    }

    /**
     * Sets the error text and drawable indicator for this view.
     */
    @Override
    public void showValidationError(@NonNull String validationError) {
        superEditText.setError(validationError);
    }

    public void updateEditText() {
        String answerText = getAnswerText();
        // The text is replaced only when it differs. This keeps the cursor where it is and avoids
        // a text change event that would do nothing.
        if (editText != null && !TextUtils.equals(answerText, editText.getText())) {
            editText.setText(answerText);
        }
    }

    /**
     * Enables or disables the text answer components.
     */
    @Override
    public void updateReadonly(boolean isReadonly) {
        super.updateReadonly(isReadonly);
        if (editText == null) {
            return;
        }

        // The colour needs a context. Without an activity only the enabled state, input type and
        // typeface change.
        if (getActivity() != null) {
            if (isReadonly) {
                editText.setTextColor(ContextCompat
                        .getColor(requireActivity(), R.color.read_only_primary));
            } else {
                editText
                        .setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorPrimary));
            }
        }

        editText.setEnabled(!isReadonly);
        // TYPE_NULL stops keyboard input into a readonly field. The typeface is set again right
        // after the input type change, which can replace it.
        editText.setInputType(isReadonly ? InputType.TYPE_NULL : getInputType());
        editText.setTypeface(Typeface.SANS_SERIF);

        // Specific widget configuration.
        superEditText.setReadonly(isReadonly);
        // Subclasses re-apply their widget configuration here, since the input type change above
        // can undo it.
        configureAnswerWidget(editText);
    }
}
