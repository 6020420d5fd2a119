/*
 * Fills the FormsFragment view fields from a root view and clears them again. The constructor
 * looks up each field by id with findRequiredViewAsType, which fails when the view is absent or of
 * another type, and keeps the fragment as target. unbind nulls every field and the target, so
 * calling it twice throws IllegalStateException.
 */
package com.britetix.android.forms.presentation.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FormsFragment_ViewBinding implements Unbinder {
    public FormsFragment target;

    @UiThread
    public FormsFragment_ViewBinding(FormsFragment target, View source) {
        this.target = target;

        target.submit = Utils.findRequiredViewAsType(source, R.id.submit, "field 'submit'", FloatingActionButton.class);
        target.cardView = Utils.findRequiredViewAsType(source, R.id.card_view, "field 'cardView'", CardView.class);
        target.fragmentLayout = Utils.findRequiredViewAsType(source, R.id.fragment_layout, "field 'fragmentLayout'", FrameLayout.class);
        target.formPadding = Utils.findRequiredViewAsType(source, R.id.form_padding, "field 'formPadding'", LinearLayout.class);
        target.footerLogo = Utils.findRequiredViewAsType(source, R.id.footer_logo, "field 'footerLogo'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        FormsFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared first so a second unbind is detected by the check above.
        this.target = null;

        target.submit = null;
        target.cardView = null;
        target.fragmentLayout = null;
        target.formPadding = null;
        target.footerLogo = null;
    }
}
