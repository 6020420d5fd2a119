package com.britetix.android.forms.presentation.listeners;

/**
 * Interface that listens for the animation shift value
 */
public interface ShiftValueListener {

    /**
     * Receives the computed animation shift value.
     */
    void result(int shiftValue);
}
