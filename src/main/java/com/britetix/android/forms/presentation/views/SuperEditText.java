/*
 * Renders a labelled text field: it inflates its own layout, binds the child views, and keeps the
 * raw hint, the required flag and the read-only flag as state. The hint label is rebuilt from that
 * state whenever the hint text or required flag changes, so toggling the flag never stacks stars.
 * While the view is attached to a window, a text watcher shows or hides the clear button as the
 * text empties or fills. Focus changes on the input restyle the surrounding box. Every constructor
 * runs init, which must finish before any setter, because the setters use the bound views.
 */
package com.britetix.android.forms.presentation.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.util.FocusedBoxedLayout;
import com.britetix.android.forms.presentation.util.Spanny;

/**
 * A text input made up of a hint view, a text input and a clear text button.
 * <p>
 * A description view and an error text view are also available; the hint gets a red "*" when the input is
 * marked as required.
 */
public class SuperEditText extends LinearLayoutCompat {
    @BindView(R.id.hint)
    public TextView hint;
    @BindView(R.id.input)
    public EditText input;
    @BindView(R.id.description)
    public TextView description;
    @BindView(R.id.underbar)
    public View underbar;
    @BindView(R.id.error_text)
    public TextView errorText;
    @BindView(R.id.clear)
    public View clear;
    @BindView(R.id.boxed_text_layout)
    public View boxedLayout;

    /**
     * Both colours are resolved once in init and reused by updateHintView: one for the hint text,
     * one for the required star.
     */
    public int requiredIndicatorColor;
    public int hintColor;
    public boolean isRequired;
    public boolean isReadonly;
    /**
     * Raw hint without any star; updateHintView always starts from this value rather than from the
     * label's current text.
     */
    public String hintText;

    /**
     * A single watcher instance is kept so that the remove call on detach matches the add call on
     * attach.
     */
    public final TextWatcher inputTextWatcher = new InputTextWatcher();

    public SuperEditText(@NonNull Context context) {
        super(context);
        init(context);
    }

    public SuperEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SuperEditText(@NonNull Context context,
                         @Nullable AttributeSet attrs,
                         @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public TextView geTitleTextView() {
        return hint;
    }

    public View getClearButton() {
        return clear;
    }


    public TextView getDescriptionTextVIew() {
        return description;
    }

    /**
     * Returns the bound input, or null before binding or after unbinding.
     */
    public EditText getEditText() {
        if (input != null) {
            return input;
        }
        return null;
    }

    public TextView getValidationTextView() {
        return errorText;
    }

    /**
     * Order matters: the layout is inflated before binding because binding looks the children up
     * by id. The listeners are set last because they capture the bound input, clear and
     * boxedLayout views.
     */
    public final void init(Context context) {
        isRequired = false;
        isReadonly = false;
        // With this view as root, the layout's views become children of this view, which is where
        // the binding searches.
        inflate(context, R.layout.super_edit_text, this);
        ButterKnife.bind(this, this);

        hintColor = ContextCompat.getColor(context, R.color.hint);
        requiredIndicatorColor = ContextCompat.getColor(context, R.color.error_text);
        input.setHintTextColor(ContextCompat.getColor(context, R.color.hint_unfocused_text));
        input.setOnFocusChangeListener((v, hasFocus) -> FocusedBoxedLayout.onBackgroundFocus(hasFocus, boxedLayout));
        // Clearing the text fires the watcher when attached, which hides this button again unless
        // the field is read-only.
        clear.setOnClickListener(view -> input.setText(null));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The watcher is added on attach and removed on detach, so a view that is attached again
        // gets only one watcher.
        input.addTextChangedListener(inputTextWatcher);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        input.removeTextChangedListener(inputTextWatcher);
    }

    public void setDescription(String description) {
        this.description.setVisibility(VISIBLE);
        this.description.setText(description);
    }

    /**
     * A non-null error shows the text. Null hides the view and empties it.
     */
    public void setError(@Nullable String error) {
        if (error != null) {
            errorText.setVisibility(VISIBLE);
            errorText.setText(error);
        } else {
            errorText.setVisibility(GONE);
            errorText.setText(null);
        }
    }

    public void setHint(String text) {
        hintText = text;
        updateHintView();
    }

    /**
     * The background changes only on a real change of the flag. Repeating the same value does
     * nothing.
     */
    public void setReadonly(boolean readonly) {
        if (isReadonly != readonly) {
            isReadonly = readonly;
            if (isReadonly) {
                boxedLayout.setBackgroundResource(R.drawable.boxed_text_readonly);
            } else {
                boxedLayout.setBackgroundResource(R.drawable.boxed_text_unfocused);
            }
        }
    }

    /**
     * The hint is re-rendered only when the flag actually changes.
     */
    public void setRequired(boolean required) {
        if (isRequired != required) {
            isRequired = required;
            updateHintView();
        }
    }

    /**
     * When required, this builds on hintText. Empty text, or text already ending in "*", is shown
     * as is, so repeated calls add only one star. When not
     * required, the plain hintText replaces any star.
     */
    public final void updateHintView() {
        if (isRequired) {
            CharSequence hintString = hintText;
            // With hintText "Name" and required set, the label becomes "Name" in the hint colour
            // plus "*" in the error colour. "Name*" or an empty hint is shown unchanged.
            if (!TextUtils.isEmpty(hintString) && !hintString.toString().endsWith("*")) {
                Spanny spanny = new Spanny();
                spanny.append(hintString, new ForegroundColorSpan(hintColor))
                      .append("*", new ForegroundColorSpan(requiredIndicatorColor));
                hint.setText(spanny);
            } else {
                hint.setText(hintText);
            }
        } else {
            hint.setText(hintText);
        }
    }

    /**
     * Non-static inner class, so it reads the outer view's isReadonly flag and clear button
     * directly.
     */
    public class InputTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Don't care
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Only show the clear button when there is text to clear
            if (!isReadonly) {
                // INVISIBLE keeps the button's space, so the layout does not shift as text comes
                // and goes. In read-only mode, visibility is left as it was.
                if (TextUtils.isEmpty(charSequence)) {
                    clear.setVisibility(View.INVISIBLE);
                } else {
                    clear.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Don't care
        }
    }
}
