/*
 * Shows a text field for typing a barcode by hand, optionally pre-filled from an argument, and
 * reports save and cancel actions to a listener. A host that is a BarcodeCaptureActivity becomes
 * the listener on attach; any other host must supply one through setBarcodeTextInputListener.
 * Views and click handlers are bound in onCreateView and unbound in onDestroyView. The barcode
 * read in onCreate is copied into the text box in onViewCreated.
 */
package com.britetix.android.forms.presentation.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.activities.BarcodeCaptureActivity;
import com.britetix.android.forms.presentation.listeners.BarcodeTextInputListener;
import com.britetix.android.forms.util.Utils;

public class BarcodeInputFragment extends Fragment {
    // This is also the name of the argument we read the preexisting barcode from
    public static final String BARCODE = BarcodeInputFragment.class.getName();
    @BindView(R.id.description)
    public TextView description;
    @BindView(R.id.text_layout)
    public LinearLayout textLayout;
    @BindView(R.id.barcode)
    public EditText barcodeEditText;
    @BindView(R.id.cancel)
    public TextView cancel;
    @BindView(R.id.save)
    public TextView save;
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    @Nullable
    public Unbinder viewBinding;
    public BarcodeTextInputListener barcodeTextInputListener;
    public String barcode;

    public BarcodeInputFragment() {
    }

    @OnClick(R.id.cancel)
    public void closeBarcodeFragment() {
        // When no listener is set, cancelling does nothing.
        if (null != barcodeTextInputListener) {
            barcodeTextInputListener.barcodeInputFragmentClosed();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other kind of host leaves the listener as it was, possibly null.
        if (context instanceof BarcodeCaptureActivity) {
            setBarcodeTextInputListener((BarcodeCaptureActivity) context);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (null != args) {
            // When the key is missing, barcode stays null and the field starts with the layout's
            // text.
            if (args.containsKey(BARCODE)) {
                barcode = args.getString(BARCODE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_barcode_input, container, false);
        viewBinding = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set to null after unbinding because a second unbind of the same binding throws
        // IllegalStateException.
        if (null != viewBinding) {
            viewBinding.unbind();
            viewBinding = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Skips both null and empty values, leaving the layout's own text in place.
        if (!TextUtils.isEmpty(barcode)) {
            barcodeEditText.setText(barcode);
        }
    }

    @OnClick(R.id.save)
    public void saveBarcode() {
        // When the utility reports the field empty, nothing is passed on. Otherwise the raw text
        // goes to the listener unchanged, if one is set.
        if (Utils.isEditTextEmpty(getContext(), barcodeEditText)) {
            return;
        }
        if (null != barcodeTextInputListener) {
            barcodeTextInputListener.saveBarcodeTextInput(barcodeEditText.getText().toString());
        }
    }

    public void setBarcodeTextInputListener(BarcodeTextInputListener listener) {
        this.barcodeTextInputListener = listener;
    }
}
