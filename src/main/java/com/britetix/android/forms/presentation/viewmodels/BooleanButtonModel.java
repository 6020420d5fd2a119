/*
 * Groups the views that make up one answer button (a TextView, a separate View and their parent
 * layout) with the BooleanButtonType it stands for. The caller can then find every view for a
 * value in one place.
 */
package com.britetix.android.forms.presentation.viewmodels;

import android.view.View;
import android.widget.TextView;

public class BooleanButtonModel {
  public TextView button;
  public View circle;
  public View parentLayout;
  public BooleanButtonType type;

  public BooleanButtonModel(TextView button, View circle, View parentLayout, BooleanButtonType type) {
    this.button = button;
    this.circle = circle;
    this.parentLayout = parentLayout;
    this.type = type;
  }

  /**
   * Leaves every field null; set them all before any getter result is used.
   */
  public BooleanButtonModel() {
  }

  public TextView getButton() {
    return button;
  }

  public View getCircle() {
    return circle;
  }

  public View getParentLayout() {
    return parentLayout;
  }

  public BooleanButtonType getType() {
    return type;
  }

  public void setButton(TextView button) {
    this.button = button;
  }

  public void setCircle(View circle) {
    this.circle = circle;
  }

  public void setParentLayout(View parentLayout) {
    this.parentLayout = parentLayout;
  }

  public void setType(BooleanButtonType type) {
    this.type = type;
  }
}
