/*
 * Single callback that passes a raw touch MotionEvent on to the implementer.
 */
package com.britetix.android.forms.presentation.listeners;

import android.view.MotionEvent;

/**
 * Fragment - FormController
 */
public interface OnFragmentTouchListener {

    void fragmentTouchedEvent(MotionEvent event);

}
