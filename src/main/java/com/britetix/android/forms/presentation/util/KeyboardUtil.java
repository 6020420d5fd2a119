/*
 * Installs a global-layout listener on the activity's content view that shows or hides the
 * keyboard_close view. It does this according to how much height the visible window frame has
 * lost, which is taken as the soft keyboard's height.
 */
package com.britetix.android.forms.presentation.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.britetix.android.forms.R;

public class KeyboardUtil {

    //Currently used to generate a global listener on the activity.
    //Shows the keyboard close icon while the soft keyboard takes up more than 15% of the screen.
    public static void registerFormKeyboardIconObserver(Activity activity) {
        final View icon = activity.findViewById(R.id.keyboard_close);
        final View contentView = activity.findViewById(android.R.id.content);
        // Only the icon is checked; the activity must already have inflated a layout containing
        // keyboard_close when this is called.
        if (icon == null) {
            throw new NullPointerException("The keyboard icon cannot be null.");
        }

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        contentView.getWindowVisibleDisplayFrame(r);

                        int screenHeight = contentView.getRootView().getHeight();
                        // Example: a root height of 2000 px and a visible bottom of 1500 give 500,
                        // which is above the 300 px threshold, so the icon shows.
                        double keyboardHeight = (screenHeight - r.bottom);
                        double keyboardThreshold = (screenHeight * 0.15);

                        if (keyboardHeight > keyboardThreshold) {
                            icon.setVisibility(View.VISIBLE);
                        } else {
                            icon.setVisibility(View.GONE);
                        }
                    }
                });
    }
}
