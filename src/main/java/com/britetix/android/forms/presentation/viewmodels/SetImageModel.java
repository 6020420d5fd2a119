/*
 * Mutable holder for an image's Bitmap, an int orientation and the File it goes with.
 */
package com.britetix.android.forms.presentation.viewmodels;

import android.graphics.Bitmap;

import java.io.File;

public class SetImageModel {

  public Bitmap bitmap;
  /**
   * Defaults to 0 and is not checked; it holds whatever int the caller stores.
   */
  public int orientation;
  public File file;

  public Bitmap getBitmap() {
    return bitmap;
  }

  public File getFile() {
    return file;
  }

  public int getOrientation() {
    return orientation;
  }

  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public void setFile(File file) {
    this.file = file;
  }

  public void setOrientation(int orientation) {
    this.orientation = orientation;
  }
}
