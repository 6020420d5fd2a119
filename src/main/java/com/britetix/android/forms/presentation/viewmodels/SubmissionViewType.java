/*
 * Pairs a Submission.State with the icon, color resource and description used to display it. It is
 * a plain mutable holder with no logic.
 */
package com.britetix.android.forms.presentation.viewmodels;

import androidx.annotation.ColorRes;

import com.britetix.android.forms.data.Submission;
import com.mikepenz.iconics.typeface.IIcon;

public class SubmissionViewType {

  /**
   * Capitalised field name; its accessors are getState and setState.
   */
  public Submission.State State;
  public IIcon iconDrawableId;
  @ColorRes public int colorId;
  public String description;

  public SubmissionViewType(Submission.State state, IIcon iconDrawableId, @ColorRes int colorId, String description) {
    this.State = state;
    this.iconDrawableId = iconDrawableId;
    this.colorId = colorId;
    this.description = description;
  }

  /**
   * Returns the same value as getColorId.
   */
  public int getColor() {
    return colorId;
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

  public Submission.State getState() {
    return State;
  }

  /**
   * Same as setColorId: both write colorId, so whichever setter runs last wins.
   */
  public void setColor(int colorId) {
    this.colorId = colorId;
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

  public void setState(Submission.State state) {
    State = state;
  }
}
