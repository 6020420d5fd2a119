/*
 * Builds long-duration Snackbars with a black background from either a string resource or a plain
 * string. orientationSnackbar chooses the locked or unlocked orientation message, adds an "OK"
 * action and shows the bar.
 */
package com.britetix.android.forms.presentation.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.britetix.android.forms.R;
import com.google.android.material.snackbar.Snackbar;

public class SnackBarFactory {

    public static Snackbar createSnackbar(Context context, View view, @StringRes int labelStringId) {
        Snackbar snackbar = Snackbar.make(view, context.getString(labelStringId), Snackbar.LENGTH_LONG);
        // The Snackbar's root view is cast to ViewGroup, and the background color is set on that
        // root.
        ViewGroup group = (ViewGroup) snackbar.getView();
        group.setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
        return snackbar;
    }

    public static Snackbar createSnackbar(Context context, View view, String label) {
        Snackbar snackbar = Snackbar.make(view, label, Snackbar.LENGTH_LONG);
        ViewGroup group = (ViewGroup) snackbar.getView();
        group.setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
        return snackbar;
    }

    public static void orientationSnackbar(Context context, View view, Boolean isLocked) {
        // isLocked must be non-null because the conditional unboxes it. The OK action's listener
        // is empty, so tapping it only closes the bar, which Snackbar does on an action click.
        createSnackbar(context, view, (isLocked ? R.string.snackbar_form_orientation_locked : R.string.snackbar_form_orientation_unlocked)).setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        }).show();
    }

}
