/*
 * Renders a select-style field: it inflates its layout into this frame and binds the hint label, a
 * non-editable input and a clickable row. The hint text goes to both the label and the input's own
 * hint; when the field is required, both get a star in the error colour. No raw hint is stored, so
 * setIsRequired works from the input's current hint and appends a star to it. Any star that
 * setHint adds depends on required having been set first.
 */
package com.britetix.android.forms.presentation.views;

import android.content.Context;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.util.Spanny;

/**
 * A collection View for select type inputs: a hint, a non-editable input, a clickable layout,
 * a description and an error text view.
 */

public class SuperSelectView extends FrameLayout {
    @BindView(R.id.hint) public TextView hint;
    @BindView(R.id.input) public TextView input;
    @BindView(R.id.description) public TextView description;
    @BindView(R.id.underbar) public View underbar;
    @BindView(R.id.error_text) public TextView errorText;
    @BindView(R.id.clear) public View clear;
    @BindView(R.id.select_clickable_layout) public LinearLayout clickableLayout;

    /**
     * A boxed flag that setHint unboxes, so it must stay non-null.
     */
    public Boolean required = Boolean.FALSE;

    public SuperSelectView(Context context) {
        // The shorter constructors chain to the three-argument one, so init runs exactly once.
        this(context, null);
    }

    public SuperSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperSelectView(Context context,
                           AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    public TextView geTitleTextView() {
        return hint;
    }

    public LinearLayout getClickableLayout() {
        return clickableLayout;
    }

    public TextView getDescriptionTextVIew() {
        return description;
    }

    public TextView getEditText() {
        if (input != null) {
            return input;
        }
        return null;
    }

    public TextView getValidationTextView() {
        return errorText;
    }

    public final void init() {
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        // Attaching to this frame puts the inflated views under it. The binding then searches the
        // returned view.
        final View inflatedView = layoutInflater.inflate(R.layout.super_select_view,
                this,
                true);

        ButterKnife.bind(this, inflatedView);
    }

    public void setDescription(String description) {
        this.description.setVisibility(VISIBLE);
        this.description.setText(description);
    }

    /**
     * A non-null message shows the error view with that text. Null hides the view.
     */
    public void setError(String s) {
        if (s != null) {
            errorText.setVisibility(VISIBLE);
            errorText.setText(s);
        } else {
            errorText.setVisibility(GONE);
        }
    }

    public void setHint(String text) {
        // With required set, setHint("Color") shows "Color" in the hint colour followed by "*" in
        // the error colour, on both the label and the input hint.
        if (required) {
            Spanny spanny = new Spanny();
            spanny.append(text, new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.hint)))
                    .append("*", new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.error_text)));

            input.setHint(spanny);
            hint.setText(spanny);
        } else {
            input.setHint(text);
            hint.setText(text);
        }
    }

    public void setIsRequired(Boolean required) {
        this.required = required;
        // The current input hint is the only copy of the text, so the star is built on what is
        // displayed now.
        CharSequence hintString = input.getHint();
        // contains matches a "*" anywhere, so both "Size*" and "A*B" return early without a second
        // star.
        if (TextUtils.isEmpty(hintString) || hintString.toString().contains("*")) {
            return;
        }
        Spanny spanny = new Spanny();
        spanny.append(hintString, new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.hint)))
                .append("*", new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.error_text)));
        input.setHint(spanny);
        hint.setText(spanny);
    }
}
