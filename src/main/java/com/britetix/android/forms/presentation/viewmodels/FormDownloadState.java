/*
 * Pairs a Form.State with the icon, color and text used to show it. It is a plain mutable holder.
 */
package com.britetix.android.forms.presentation.viewmodels;

import com.britetix.android.forms.data.Form;
import com.mikepenz.iconics.typeface.IIcon;

public class FormDownloadState {

  /**
   * Capitalised field name; its accessors are getState and setState.
   */
  public Form.State State;
  public IIcon iconDrawableId;
  public int colorId;
  public String description;

  public FormDownloadState(Form.State state, IIcon iconDrawableId, int colorId, String description) {
    this.State = state;
    this.iconDrawableId = iconDrawableId;
    this.colorId = colorId;
    this.description = description;
  }

  public int getColorId() {
    return colorId;
  }

  public String getDescription() {
    return description;
  }

  public IIcon getIconDrawableId() {
    return iconDrawableId;
  }

  public Form.State getState() {
    return State;
  }

  public void setColorId(int colorId) {
    this.colorId = colorId;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setIconDrawableId(IIcon iconDrawableId) {
    this.iconDrawableId = iconDrawableId;
  }

  public void setState(Form.State state) {
    State = state;
  }
}
