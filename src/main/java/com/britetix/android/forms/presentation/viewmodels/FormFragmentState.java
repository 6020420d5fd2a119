/*
 * Holds one form screen's title, validating flag, answer key and question to make visible, so it
 * can be written to a Parcel and rebuilt from one. writeToParcel and the Parcel constructor must
 * keep the same field order: title, validating byte, answerKey, questionToMakeVisible. Android
 * rebuilds instances through CREATOR, and FormStateList depends on CREATOR for its list.
 */
package com.britetix.android.forms.presentation.viewmodels;

import android.os.Parcel;
import android.os.Parcelable;

public class FormFragmentState implements Parcelable {

  public String title;
  /**
   * Boxed Boolean, so it can be null. The no-argument constructor leaves it null, and the
   * three-argument constructor leaves questionToMakeVisible null.
   */
  public Boolean validating;
  public String answerKey;
  public String questionToMakeVisible;

  public FormFragmentState(String title, Boolean validating, String answerKey) {
    this.title = title;
    this.validating = validating;
    this.answerKey = answerKey;
  }

  public String getAnswerKey() {
    return answerKey;
  }

  public String getQuestionToMakeVisible() {
    return questionToMakeVisible;
  }

  public String getTitle() {
    return title;
  }

  public Boolean getValidating() {
    return validating;
  }

  public void setAnswerKey(String answerKey) {
    this.answerKey = answerKey;
  }

  public void setQuestionToMakeVisible(String questionToMakeVisible) {
    this.questionToMakeVisible = questionToMakeVisible;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setValidating(Boolean validating) {
    this.validating = validating;
  }

  @Override
  public int describeContents() {
    // Returns 0 because no special contents such as file descriptors are written.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(title);
    // validating must be non-null here because it is unboxed. true is written as byte 1 and false
    // as 0.
    parcel.writeByte((byte) (validating ? 1 : 0));
    parcel.writeString(answerKey);
    parcel.writeString(questionToMakeVisible);
  }

  public FormFragmentState() {
  }

  public FormFragmentState(Parcel parcel) {
    title = parcel.readString();
    // Only byte 1 reads back as true, matching the 1/0 written above, so a restored instance never
    // has a null validating.
    validating = parcel.readByte() == 1;
    answerKey = parcel.readString();
    questionToMakeVisible = parcel.readString();
  }

  public static final Parcelable.Creator<FormFragmentState> CREATOR
      = new Parcelable.Creator<FormFragmentState>() {
    public FormFragmentState createFromParcel(Parcel in) {
      return new FormFragmentState(in);
    }

    public FormFragmentState[] newArray(int size) {
      return new FormFragmentState[size];
    }
  };
}
