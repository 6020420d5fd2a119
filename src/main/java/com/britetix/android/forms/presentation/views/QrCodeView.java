/*
 * Draws an overlay that fills everything outside a centered square with one color and outlines the
 * square with a stroke. The overlay is drawn into a bitmap on the first onDraw, using the size at
 * that moment, and later draws only copy that bitmap.
 */
package com.britetix.android.forms.presentation.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.View;

public class QrCodeView extends View
{

  public Paint  overlayPaint;
  public Bitmap overlayBitmap;

  public QrCodeView(Context context)
  {
    super(context);
  }

  @Override
  public void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    // The bitmap is built only once, so a later size change keeps the old overlay.
    if (overlayBitmap == null)
    {
      overlayBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
      overlayPaint = new Paint();
      Canvas overlay = new Canvas(overlayBitmap);
      final int width = getWidth();
      final int height = getHeight();
      // The square is 90% of the shorter edge and centered. For example, a 1080x1920 view gives a
      // side of 972, left 54 and top 474.
      int spaceSize = Math.min(width, height) * 9 / 10;
      final int left = (width - spaceSize) / 2;
      final int top = (height - spaceSize) / 2;
      final Rect focusRect = new Rect(left, top, left + spaceSize, top + spaceSize);
      overlay.save();
      // A DIFFERENCE clip leaves out the square, so the fill covers only the area around it.
      // restore then removes the clip before the outline is drawn.
      overlay.clipRect(focusRect, Region.Op.DIFFERENCE);
      overlay.drawColor(0xAF000100);
      overlay.restore();

      Paint paint = new Paint(Paint.DITHER_FLAG);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(10f);
      paint.setColor(0xFF005FFD);
      overlay.drawRect(focusRect, paint);
    }

    canvas.drawBitmap(overlayBitmap, 0, 0, overlayPaint);

  }

}
