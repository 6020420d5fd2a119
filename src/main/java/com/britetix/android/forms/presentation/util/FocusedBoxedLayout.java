/*
 * Swaps a view's background between the focused and unfocused boxed-text drawables according to
 * the given focus flag.
 */
package com.britetix.android.forms.presentation.util;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.britetix.android.forms.R;

public class FocusedBoxedLayout {

    public static void onBackgroundFocus(boolean hasFocus, View layout) {

        // The cast requires the current background to be a GradientDrawable; any other background
        // throws ClassCastException before the swap happens.
        GradientDrawable shape = (GradientDrawable) layout.getBackground();

        if (hasFocus) {
            layout.setBackground(ContextCompat.getDrawable(layout.getContext(), R.drawable.boxed_text_focused));
        } else {
            layout.setBackground(ContextCompat.getDrawable(layout.getContext(), R.drawable.boxed_text_unfocused));
        }

    }
}
