/*
 * Callback for a click that carries an on/off state and the clicked view.
 */
package com.britetix.android.forms.presentation.views;

import android.view.View;

public interface OnBooleanButtonClickListener
{
  public void onClicked(Boolean isOn, View view);
}
