/*
 * Reports a removed sub form by its position, with no other data.
 */
package com.britetix.android.forms.presentation.listeners;

/**
 * Fragment - InputSubFormFragment
 */
public interface OnSubFormRemovedListener {

    void subFormRemoved(int position);

}
