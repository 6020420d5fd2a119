/*
 * Forwards a click on a form as the touched view together with its raw motion event.
 */
package com.britetix.android.forms.presentation.listeners;

import android.view.MotionEvent;
import android.view.View;

/**
 * Activity - FormStoreViewFragment
 */
public interface OnFormClickedListener {

    void formClicked(View view, MotionEvent event);

}
