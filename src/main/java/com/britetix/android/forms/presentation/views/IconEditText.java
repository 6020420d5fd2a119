/*
 * A compound text field that inflates its own layout into itself, binds the child views to public
 * fields and wires them together. Clicks on the barcode icon or its container go to the optional
 * BarcodeButtonClickedListener, and the clear view empties the input. The clear view's visibility
 * follows whether the input has text, unless the field is read-only. The hint view shows hintText
 * with a red asterisk appended when the field is required, and both setHint and setRequired redraw
 * it through updateHintView.
 */
package com.britetix.android.forms.presentation.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.util.Spanny;

public class IconEditText extends FrameLayout {
	
	public interface BarcodeButtonClickedListener {
		void onClicked();
	}
	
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
	
	@BindView(R.id.barcode_icon_layout)
	public RelativeLayout barcodeIconLayout;
	
	@BindView(R.id.barcode_icon)
	public ImageView icon;

	@BindView(R.id.clickable_layout)
	public RelativeLayout clickableLayout;
	
	@BindView(R.id.close_button)
    public ImageView closeButton;

	@BindView(R.id.main)
	public LinearLayout main;

	public boolean isRequired = false;
	public boolean isReadonly = false;

	public String hintText;
	/**
	 * Optional; clicks are ignored while it is null.
	 */
	public BarcodeButtonClickedListener listener;

	public IconEditText(Context context) {
		this(context, null);
	}

	public IconEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IconEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RelativeLayout getBarcodeIconLayout() {
		return barcodeIconLayout;
	}

	public View getClearButton() {
		return clear;
	}

	public RelativeLayout getClickableLayout() {
		return clickableLayout;
	}

	public TextView getDescriptionTextVIew() {
		return description;
	}

	public EditText getEditText() {
		if (input != null)
			return input;
		else
			return null;
	}

	public ImageView getIcon() {
		return icon;
	}

	public LinearLayout getMain() {
		return main;
	}

	public TextView getTitleTextView() {
		return hint;
	}

	public TextView getValidationTextView() {
		return errorText;
	}

	/**
	 * Called from the constructor. The bound fields stay null until ButterKnife.bind runs, so
	 * every listener set here must come after that call; bind finds IconEditText_ViewBinding by
	 * name and passes it this view and the inflated root.
	 */
	public final void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.icon_edit_text, this, true);
		ButterKnife.bind(this, view);

		// The input's placeholder is a fixed string resource, separate from the hint view that
		// setHint fills.
		input.setHint(R.string.form_scan_barcode);

		barcodeIconLayout.setOnClickListener(v -> {
			if (listener != null) {
				listener.onClicked();
			}
		});
		icon.setOnClickListener(v -> {
			if (listener != null) {
				listener.onClicked();
			}
		});
		// Setting null empties the input, which fires onTextChanged and hides the clear view again
		// unless the field is read-only.
		clear.setOnClickListener(v -> input.setText(null));

		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// While the field is read-only, the clear view keeps whatever visibility it had.
				if (!isReadonly) {
					if (TextUtils.isEmpty(charSequence)) {
						// INVISIBLE rather than GONE keeps the clear view's space, so the layout
						// does not shift when text appears.
						clear.setVisibility(View.INVISIBLE);
					}
					else {
						clear.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

	}

	public void setDescription(String text) {
		description.setVisibility(View.VISIBLE);
		description.setText(text);
	}

	public void setError(String text) {
		// A null message hides the error view; its old text stays set but is not seen.
		if (text != null) {
			errorText.setText(text);
			errorText.setVisibility(View.VISIBLE);
		}
		else {
			errorText.setVisibility(View.GONE);
		}
	}

	public void setHint(String hint) {
		hintText = hint;
		updateHintView();
	}

	public void setListener(BarcodeButtonClickedListener _listener) {
		listener = _listener;
	}

	public void setReadonly(Boolean readonly) {
		// The Boolean is unboxed in this comparison, so passing null throws NullPointerException.
		// Only the box background changes; this method does not disable the input.
		if (isReadonly != readonly) {
			isReadonly = readonly;
			if (isReadonly) {
				boxedLayout.setBackgroundResource(R.drawable.boxed_text_readonly);
			} else {
				boxedLayout.setBackgroundResource(R.drawable.boxed_text_unfocused);
			}

		}
	}

	public void setRequired(boolean required) {

		// The hint is rebuilt only when the flag actually changes.
		if (isRequired != required) {
			isRequired = required;
			updateHintView();
		}
	}

	public final void updateHintView() {

		// When required, the asterisk is added to hintText, or to the text already on the view if no hintText is set.
		// Text that already contains "*" is left unchanged.
		if (isRequired) {
			CharSequence currentText = hintText != null ? hintText : hint.getText();
			if (!TextUtils.isEmpty(currentText)) {

				// Append a red asterisk once to mark the field as required
				if (!currentText.toString().contains("*")) {
					Spanny spanny = new Spanny();
					// For hintText "Name", the view shows "Name" in the hint color followed by "*"
					// in the error color.
					spanny.append(currentText, new ForegroundColorSpan(ContextCompat.getColor(getContext(),R.color.hint)))
							.append("*", new ForegroundColorSpan(ContextCompat.getColor(getContext(),R.color.error_text)));
					hint.setText(spanny);

				}
			}
		} else {
			// A null hintText clears the hint view, even if text had been set on that view
			// directly.
			hint.setText(hintText);

		}
	}
}
