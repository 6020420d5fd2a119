/*
 * Pairs a SketchToolType with the Drawable shown for it. Both are set in the constructor and can
 * be replaced through setters.
 */
package com.britetix.android.forms.presentation.viewmodels;

import android.graphics.drawable.Drawable;

public class SketchToolsModel {

  public SketchToolType sketchToolType;
  /**
   * Holds a reference to the caller's Drawable; no copy is made here.
   */
  public Drawable icon;

  public SketchToolsModel(SketchToolType sketchToolType, Drawable icon) {
    this.sketchToolType = sketchToolType;
    this.icon = icon;
  }

  public Drawable getIcon() {
    return icon;
  }

  public SketchToolType getSketchToolType() {
    return sketchToolType;
  }

  public void setIcon(Drawable icon) {
    this.icon = icon;
  }

  public void setSketchToolType(SketchToolType sketchToolType) {
    this.sketchToolType = sketchToolType;
  }
}
