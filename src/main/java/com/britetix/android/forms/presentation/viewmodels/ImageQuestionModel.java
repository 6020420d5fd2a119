/*
 * Parcelable pair of flags telling whether an image question offers camera and gallery options.
 * The flags are saved as two bytes and read back in the same order.
 */
package com.britetix.android.forms.presentation.viewmodels;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageQuestionModel implements Parcelable {

  public boolean hasCamera;
  public boolean hasGallery;

  /**
   * Both flags start false.
   */
  public ImageQuestionModel() {
  }

  public ImageQuestionModel(Parcel parcel) {
    // Reads in the order written: the camera byte first, then the gallery byte. Any non-zero byte
    // counts as true.
    hasCamera = parcel.readByte() != 0;
    hasGallery = parcel.readByte() != 0;
  }

  public boolean hasCamera() {
    return hasCamera;
  }

  public boolean hasGallery() {
    return hasGallery;
  }

  public void setHasCamera(boolean hasCamera) {
    this.hasCamera = hasCamera;
  }

  public void setHasGallery(boolean hasGallery) {
    this.hasGallery = hasGallery;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // The order must match the Parcel constructor: hasCamera, then hasGallery, each as 1 or 0.
    parcel.writeByte((byte) (hasCamera ? 1 : 0));
    parcel.writeByte((byte) (hasGallery ? 1 : 0));
  }

  public static final Creator<ImageQuestionModel> CREATOR = new Creator<ImageQuestionModel>() {
    @Override
    public ImageQuestionModel createFromParcel(Parcel in) {
      return new ImageQuestionModel(in);
    }

    @Override
    public ImageQuestionModel[] newArray(int size) {
      return new ImageQuestionModel[size];
    }
  };
}
