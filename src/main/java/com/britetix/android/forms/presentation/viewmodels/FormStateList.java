/*
 * Wraps a list of FormFragmentState so the whole list can be written to one Parcel and rebuilt
 * from it. It relies on FormFragmentState's own writeToParcel and CREATOR for each element.
 */
package com.britetix.android.forms.presentation.viewmodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class FormStateList implements Parcelable {

  public List<FormFragmentState> formFragmentStates;

  public FormStateList() {
    // Starts as an empty list, so callers can add states without a null check.
    formFragmentStates = new ArrayList<>();
  }

  public List<FormFragmentState> getFormFragmentStates() {
    return formFragmentStates;
  }

  public void setFormFragmentStates(List<FormFragmentState> formFragmentStates) {
    this.formFragmentStates = formFragmentStates;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // Writes each element through FormFragmentState.writeToParcel.
    parcel.writeTypedList(formFragmentStates);
  }

  public FormStateList(Parcel parcel) {
    // Reads the elements back in the order they were written, using FormFragmentState.CREATOR.
    formFragmentStates = parcel.createTypedArrayList(FormFragmentState.CREATOR);
  }

  public static final Creator<FormStateList> CREATOR = new Creator<FormStateList>() {
    @Override
    public FormStateList createFromParcel(Parcel parcel) {
      return new FormStateList(parcel);
    }

    @Override
    public FormStateList[] newArray(int size) {
      return new FormStateList[size];
    }
  };
}
