/*
 * Connects the annotated fields and click handlers of BarcodeInputFragment to views in a given
 * layout, and undoes that wiring on unbind. The constructor looks up each required view by ID and
 * assigns it to the fragment. It then attaches debounced click listeners that call the fragment's
 * cancel and save methods. unbind clears those fields and listeners, and it can succeed only once.
 */
package com.britetix.android.forms.presentation.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;

public class BarcodeInputFragment_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; a null value marks this binding as already cleared.
     */
    public BarcodeInputFragment target;

    /**
     * Holds the cancel view so that unbind can remove its click listener.
     */
    public View view7f0900cf;

    /**
     * Holds the save view so that unbind can remove its click listener.
     */
    public View view7f090201;

    @UiThread
    public BarcodeInputFragment_ViewBinding(final BarcodeInputFragment target, View source) {
        this.target = target;

        View view;
        // Each required lookup throws with the quoted field name if the layout lacks that ID. The
        // layout must therefore define description, text_layout, barcode, cancel and save.
        target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
        target.textLayout = Utils.findRequiredViewAsType(source, R.id.text_layout, "field 'textLayout'", LinearLayout.class);
        target.barcodeEditText = Utils.findRequiredViewAsType(source, R.id.barcode, "field 'barcodeEditText'", EditText.class);
        view = Utils.findRequiredView(source, R.id.cancel, "field 'cancel' and method 'closeBarcodeFragment'");
        target.cancel = Utils.castView(view, R.id.cancel, "field 'cancel'", TextView.class);
        view7f0900cf = view;
        // The debouncing listener keeps a rapid double tap from running the fragment's handler
        // twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.closeBarcodeFragment();
            }
        });
        view = Utils.findRequiredView(source, R.id.save, "field 'save' and method 'saveBarcode'");
        target.save = Utils.castView(view, R.id.save, "field 'save'", TextView.class);
        view7f090201 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.saveBarcode();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        BarcodeInputFragment target = this.target;
        // A second call throws instead of clearing again, because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.description = null;
        target.textLayout = null;
        target.barcodeEditText = null;
        target.cancel = null;
        target.save = null;

        view7f0900cf.setOnClickListener(null);
        view7f0900cf = null;
        view7f090201.setOnClickListener(null);
        view7f090201 = null;
    }
}
