package com.britetix.android.forms.presentation.viewmodels;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One recorded stroke: the path drawn and the paint it was drawn with.
 */
public class DrawingPath {

  public Path path = new Path();
  public Paint paint;

  public Path getPath() {
    return path;
  }

  public Paint getPaint() {
    return paint;
  }

  public void setPaint(Paint paint) {
    this.paint = paint;
  }
}
